/*
 * Reads identity cards and other cards through a Bluetooth reader, sending reader replies to a
 * remote decoding server. A start call clears ready and calls startReadLoop, which reaches
 * autoReadCard; that resets per-card state, and openSocket submits an executor task that turns on
 * auto scan, waits for a card, and either names a non-ID card locally or opens the socket for an
 * ID card. The server stages firstLocalData, SecondData, handleServerReply and readUsbBlocks pass
 * CMD_USB_READ steps 0, 1, 2 and 3 to 6 between reader and server. The shared flags ready,
 * decoding, status and singleReadCard decide whether a failure retries with openSocket(true),
 * restarts the search or ends a single read.
 */
package com.vallerex.local.ble

import android.content.Context
import android.os.SystemClock
import com.vallerex.autograde.AutoGradeMannger
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ReadCardParent
import com.vallerex.net.SocketManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

/***
 * 描述：读卡模能 - 蓝牙
 */

class ReadCardBle : ReadCardParent() {

    /**
     * True while a one-off read started by readCardOnceStart runs. Every end point checks it: it
     * either calls autoReadCard again or sets ready so that the read stops.
     */
    private var singleReadCard = false

    /**
     * Creating an instance sets the global READCARD_TYPE, so the last reader built decides the
     * type seen elsewhere.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.BLE
    }

    override fun firstLocalData() {
        try {
            var cmd = LocalCmd.CMD_USB_READ[0]
            // Step 0 sent over Bluetooth; its reply gives the DN and is also forwarded to the
            // server.
            var data = ReadCardUtils.localCmdBLE(0, 0, cmd) //dn码
            if (data == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }
            var dnNum = ByteArray(32)
            // The DN is reply bytes 2 to 33, giving 64 hex characters; a reply shorter than 34
            // bytes throws and ends in the retry below.
            System.arraycopy(data, 2, dnNum, 0, 32)
            val dn = CodeUtil.bytesToHexString(dnNum)
            setDn(dn)
            LogUtils.i(tag, "身份证DN码： " + this.dn)
            // Stored in pendingCmd for decodeViaServer; autoReadCard clears it for each new card.
            pendingCmd = ReadCardUtils.socketCmd(0, data)
            LogUtils.e(tag, "-------------------------socketDnCmd")
            decodeViaServer()
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            openSocket(true)
        }
    }

    /**
     * Server stage 1: data must hold at least 18 bytes, because bytes 10 to 17 become the status
     * added to local step 1.
     */
    override fun SecondData(data: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================2===========================")
        try {
            var cmd = LocalCmd.CMD_USB_READ[1]
            var cardStatus = ByteArray(8)
            System.arraycopy(data!!.data, 10, cardStatus, 0, 8)

            cmd = cmd + cardStatus
            val loaclData = ReadCardUtils.localCmdBLE(0, 1, cmd)
            if (loaclData == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查1失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                openSocket(true)
                return
            }
            val socketData = ReadCardUtils.socketCmd(1, loaclData)
            // The reader's step-1 reply goes to the server, and the matching answer is read with
            // the "BBB2" key.
            SocketManager.SocketWriteMsg(socketData!!)
            // 第二次读取
            val socketReadMsg = SocketManager.socketReadMsg("BBB2")
            if (socketReadMsg == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "服务器解码失败2，重试中"
                )
                openSocket(true)
                return
            }
            if (socketReadMsg.success) {
                handleServerReply(socketReadMsg)
                return
            }
            // Token expiry, busy and timeout answers count as passing faults and retry the socket
            // without a new card search. Any other refusal ends this card below.
            if (isTokenExpired(socketReadMsg.msg) || isBusy(socketReadMsg.msg) || isOutTime(
                    socketReadMsg.msg
                )
            ) {
                openSocket(true)
                return
            }
            SocketManager.SocketClose()
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "读卡失败，" + socketReadMsg.msg
            )
            // Continuous reading searches for the next card; a single read stops here by setting
            // ready.
            if (!singleReadCard) autoReadCard() else ready = true
        } catch (e: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:2")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }
    }


    /**
     * Server stage 2: the same 8-byte status (reply bytes 10 to 17) is added to CMD_USB_READ[2].
     * Only after the reader accepts it is decoding set and block reading started.
     */
    fun handleServerReply(socketReadMsg: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================3===========================")
        try {
            var cmd = LocalCmd.CMD_USB_READ[2]
            var cardStatus = ByteArray(8)
            System.arraycopy(socketReadMsg!!.data, 10, cardStatus, 0, 8)
            cmd = cmd + cardStatus
            var data = ReadCardUtils.localCmdBLE(0, 2, cmd)
            if (data == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                openSocket(true)
                return
            }
            // readUsbBlocks runs only while this stays true; openSocket and readCardStop clear it
            // to cut the block loop short.
            decoding = true
            readUsbBlocks()
        } catch (e: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:3")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }
    }


    /**
     * Starts the search for a new card. Clearing status, retryCount, DN and UUID here keeps values
     * from the last card out of the socket attempts and the cache check.
     */
    override fun autoReadCard() {
        LogUtils.i(tag, "开启任务")
        try {
            // ready true means stopped, so a stop or a finished single read makes every later
            // restart do nothing.
            if (ready) return
            pendingCmd = ""
            status = 0
            retryCount = 0
            setDn("")
            setUuid("")
            openSocket(false)
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "未知异常${StatusCode.UNKONW_ERROR.code}")
            LogUtils.e(tag, "寻卡未知异常" + e.message)
            // The handler calls the method again, which goes through the same ready check first.
            autoReadCard()
        }
    }


    /**
     * Reports an error when reading was never started (ready still true) and stays silent when
     * there is no listener.
     */
    override fun usbOpenReadCard() {
        if (ready) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡未开启")
            return
        }
        if (listener == null) return
        startReadLoop()
    }

    override fun isStopReadCard(): Boolean {
        return ready
    }

    fun startReadLoop() {
        // Continuous mode turns off the reader's auto scan first. The readDataSync(200) result is
        // not used; the read only takes the reply to that command.
        if (!singleReadCard) {
            BleManager.init.sendData(LocalCmd.CMD_CloseAutoScan)
            BleManager.init.readDataSync(200)
        }
        if (listener == null) return
        // While a board upgrade is running no search starts; the caller gets a message and must
        // start again later.
        if (AutoGradeMannger.init().isUpgradeing) {
            sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        sendReadCardMsg(StatusCode.READCARD_READING.code, "开启读卡")
        retryCount = 0
        autoReadCard()
    }

    override fun openSocket(retry: Boolean) {
        // Each new attempt stops any block reading, closes the socket and cancels the running task
        // before anything else happens.
        decoding = false
        SocketManager.SocketClose()
        if (autoReadTask != null && !autoReadTask!!.isDone) autoReadTask!!.cancel(true)

        // With no connection no task is submitted, so the read loop ends here until restarted.
        // A single read ends (ready is set), so that the next start is taken.
        if (!BleManager.init.isConnect()) {
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "蓝牙未连接，请检查设备" + StatusCode.LOCAL_DATA_ERROR.code
            )
            if (singleReadCard) ready = true
            return
        }
        if (!retry) {
            // A retry keeps the first start time, so distime covers every attempt for this card.
            startTime = SystemClock.elapsedRealtime()
        }
        // 启动新任务
        autoReadTask = executor.submit(object : Runnable {
            override fun run() {
                // Checked again when the task runs, because a stop or an upgrade may begin between
                // submit and run.
                if (ready || AutoGradeMannger.init().isUpgradeing) return
                try {
                    // Only a fresh start searches for a card; a retry keeps the UUID already found
                    // and goes straight to the cache check and the socket.
                    if (!retry) {
                        LogUtils.i(tag, "发送自动读卡指令")
                        BleManager.init.sendData(LocalCmd.CMD_OpenAutoScan)
                        retryCount = 0
                        var readData: ByteArray? = BleManager.init.readData(0)
                        while (readData == null) {
                            // retryCount reaches 6 only after the first read and six more return
                            // null, about 600 ms of 100 ms waits. The search then starts over
                            // after a further 400 ms.
                            if (retryCount > 5) {
                                Thread.sleep(400)
                                BleManager.init.resetData()
                                autoReadCard()
                                return
                            }
                            retryCount++
                            Thread.sleep(100)
                            readData = BleManager.init.readData(0)
                        }
                        retryCount = 0
                        // The first two reply bytes must match CMD_AutoScan_OK; any other reply
                        // clears the buffer and starts a new search.
                        if (readData[0] != LocalCmd.CMD_AutoScan_OK[0] || readData[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                            BleManager.init.resetData()
                            autoReadCard()
                            return
                        }
                        sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        LogUtils.i(tag, "开始自动寻卡中")
                        //自动寻卡阶段,等待成功信息
                        BleManager.init.resetData()
                        var scanReply: ByteArray? = BleManager.init.readData(0)
                        // Replies of two bytes or fewer count as no card yet. The poll runs every
                        // 50 ms with no time limit until a card appears, ready is set, or the link
                        // drops.
                        while (scanReply == null || scanReply.size <= 2) {
                            BleManager.init.resetData()
                            if (ready) return
                            if (BleManager.init.isConnect()) {
                                SystemClock.sleep(50)
                                scanReply = BleManager.init.readData(0)
                            } else {
                                sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                autoReadCard()
                                return
                            }
                        }
                        LogUtils.i(
                            tag,
                            "寻卡成功：" + CodeUtil.bytesToHexString(scanReply)
                        )
                        // 非身份证类卡片
                        if (scanReply[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                            sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            if (ready) return
                            icCode = -1
                            setUuid("")
                            var reply: ByteArray? = BleManager.init.readData(200)
                            if (icCode == -1) {
                                //绿城一卡通
                                BleManager.init.sendData(LocalCmd.GreenCityPass)
                                reply = BleManager.init.readData(200)
                                // Requires at least 20 bytes starting 0x15 0x00. Hex characters 24
                                // to 40 are bytes 12 to 19, a 16-character UUID.
                                if (reply != null && reply.size >= 20 && reply[0].toInt() == 0x15 && reply[1].toInt() == 0x00) {
                                    val cardUid = CodeUtil.bytesToHexString(reply)
                                    setUuid(
                                        cardUid.subSequence(
                                            24,
                                            40
                                        ).toString()
                                    )
                                    // Characters 4 to 8 of that UUID pick the card kind: 6604
                                    // student, 6605 old, other 66xx normal. Any other key keeps
                                    // the UUID but leaves icCode at -1, so the later probes still
                                    // run and may replace it.
                                    val key = uuid.subSequence(4, 8).toString()
                                    if (key == "6604") {
                                        icCode = StatusCode.CARD_LCT_STUDENT.code
                                    } else if (key == "6605") {
                                        icCode = StatusCode.CARD_LCT_OLD.code
                                    } else if (key.startsWith("66")) {
                                        icCode = StatusCode.CARD_LCT_NORMAL.code
                                    }
                                }
                            }
                            if (icCode == -1) {
                                //社保卡ID号
                                BleManager.init.sendData(LocalCmd.SocialCardId)
                                reply = BleManager.init.readData(200)
                                if (reply != null) {
                                    // Hex characters 14 to 40 are bytes 7 to 19, a 26-character
                                    // UUID, which needs a reply of at least 20 bytes.
                                    if (reply[0].toInt() == 0x14 && reply[1].toInt() == 0x00) {
                                        icCode = StatusCode.CARD_SB.code
                                        val cardUid = CodeUtil.bytesToHexString(reply)
                                        setUuid(
                                            cardUid.subSequence(
                                                14,
                                                40
                                            ).toString()
                                        )
                                    }
                                }
                            }
                            if (icCode == -1) {
                                //M1卡
                                BleManager.init.sendData(LocalCmd.M1CardNo)
                                reply = BleManager.init.readData(200)
                                if (reply != null) {
                                    // Both leading bytes must be nonzero. The UUID joins
                                    // scan-reply bytes 0 to 6 and M1 reply bytes 0 to 7 with a
                                    // comma.
                                    if (reply[0].toInt() != 0x00 && reply[1].toInt() != 0x00) {
                                        icCode = StatusCode.CARD_M1.code
                                        val cardUid = CodeUtil.bytesToHexString(scanReply)
                                        setUuid(
                                            cardUid.subSequence(
                                                0,
                                                14
                                            ).toString()
                                        )
                                        val cardUid2 = CodeUtil.bytesToHexString(reply)
                                        setUuid(uuid + "," + cardUid2.subSequence(0, 16).toString())
                                    }
                                }
                            }
                            if (icCode == -1) {
                                icCode = StatusCode.CARD_IC.code
                                val cardUid = CodeUtil.bytesToHexString(scanReply)
                                // Byte 2 of the scan reply gives the UID length, and the UID
                                // follows from byte 3. For example, a length byte of 04 takes hex
                                // characters 6 to 14, a 4-byte UID.
                                val len =
                                    CodeUtil.hexToDec(cardUid.subSequence(4, 6).toString())
                                setUuid(
                                    cardUid.subSequence(
                                        6,
                                        6 + len * 2
                                    ).toString()
                                )
                            }
                            // The result goes to the main handler as message 1004 only when a UUID
                            // was found; otherwise the search just continues.
                            if (icCode != -1 && uuid.isNotEmpty()) {
                                if (Constant.OPEN_VOICE) BleManager.init.run {
                                    // If the first voice command send returns false it is sent
                                    // once more, and the result of the second send is not checked.
                                    if (!sendData(LocalCmd.cmd_voice)) {
                                        sendData(LocalCmd.cmd_voice)
                                    }
                                }
                                sendReadCardMsg(
                                    StatusCode.READCARD_SUCCESS.code,
                                    "其他类型卡类型，解码完成"
                                )
                                mainHandler.sendEmptyMessage(1004)
                            }
                            SystemClock.sleep(50)
                            // Continuous reading restarts the search; a single read ends here.
                            if (!singleReadCard) autoReadCard() else ready = true
                            return
                        }
                        //保存UUID
                        val uidBytes = ByteArray(8)
                        // An ID card's UUID is scan-reply bytes 3 to 10. The start time is reset
                        // here so distime counts from the card being found.
                        System.arraycopy(scanReply, 3, uidBytes, 0, 8)
                        setUuid(CodeUtil.bytesToHexString(uidBytes))
                        LogUtils.i(tag, "寻卡成功")
                        startTime = SystemClock.elapsedRealtime()
                        sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        sendReadCardMsg(StatusCode.READCARD_START.code, "读卡中...")
                    }
                    // A cached result for the same UUID is returned as message 1001 with no server
                    // round trip. This also applies on retries, which reach here directly.
                    if (Constant.isOpenLocalCache && cardData?.uuid == uuid) {
                        cardData?.let {
                            it.distime = SystemClock.elapsedRealtime() - startTime
                        }
                        if (Constant.OPEN_VOICE) {
                            BleManager.init.run {
                                if (!sendData(LocalCmd.cmd_voice)) {
                                    sendData(LocalCmd.cmd_voice)
                                }
                            }

                        }
                        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "解码完成")
                        mainHandler.sendEmptyMessage(1001)
                        if (!singleReadCard) autoReadCard() else ready = true
                        return
                    }
                    cardData = null
                    // status is reset only in autoReadCard and goes up once per socket open, so
                    // one card gets at most four opens (status 0 to 3) before it fails.
                    if (status > 3) {
                        LogUtils.i(tag, "任务失败")
                        sendReadCardMsg(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                        )
                        if (!singleReadCard) autoReadCard() else ready = true
                        return
                    }
                    status++
                    LogUtils.i(tag, "socket开启")
                    // Passes this instance to SocketManager.SocketOpen; later replies come back
                    // through the overridden stage methods.
                    SocketManager.SocketOpen(this@ReadCardBle)
                } catch (e: Exception) {
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                    LogUtils.e(tag, "未知异常" + e.message)
                    if (!singleReadCard) autoReadCard() else ready = true
                }
            }
        })
    }

    /**
     * Reads local steps 3 to 6 one by one and hands each reply to decodeSector. Steps 3, 4 and 5
     * fill the sector data and step 6 the fingerprint data.
     */
    fun readUsbBlocks() {
        // run is inline, so the return below leaves readUsbBlocks itself and not only the block.
        run {
            for (i in 3..6) {
                LogUtils.i(
                    tag,
                    "当前解码进度=========================== readUsbData: $i ======= readData: $decoding ===================="
                )
                // The loop stops when openSocket or readCardStop has cleared decoding since the
                // last step.
                if (!decoding) break
                val cmd = LocalCmd.CMD_USB_READ[i]
                val data = ReadCardUtils.localCmdBLE(0, i, cmd)
                if (data == null) {
                    sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        "本地通信异常，读卡结束" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    if (!singleReadCard) autoReadCard() else ready = true
                    return
                }
                when (i) {
                    3 -> {
                        sector3Data = data
                        decodeSector(3)
                    }

                    4 -> {
                        sector4Data = data
                        decodeSector(4)
                    }

                    5 -> {
                        sector5Data = data
                        decodeSector(5)
                    }

                    6 -> {
                        fingerprintData = data
                        decodeSector(6)
                    }
                }
            }
        }
    }

    fun readCardDestory() {
        cardData = null
        listener = null
        // Set before the cancel, so that the interrupted task does not start the search again.
        ready = true
        if (autoReadTask != null && !autoReadTask!!.isDone) autoReadTask!!.cancel(true)
    }

    override fun readCardInitNFCAndUSB(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The server address is saved only when both IP and port are given; otherwise the values
        // already stored stay in use.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The token is cleared on every init, so the next server session must obtain a new one.
        SpManager.token = ""
        SpManager.appid = appid
        if (BleManager.init.isConnect()) {
            BleManager.init.sendData(LocalCmd.CMD_FirmwareVersion)
            var version = BleManager.init.readDataSync(500)
            // The firmware version is hex characters 4 to 8 of the reply (bytes 2 and 3), which
            // needs at least 4 bytes.
            if (version == null || version.size < 4) {
                initListener.onResponse(StatusCode.ININ_FAILE.code)
                return
            } else {
                Constant.firmwareVersion = BytesUtils.bytesToHexString(version).substring(4, 8)
                LogUtils.e(tag, "固件版本: ${Constant.firmwareVersion}")
            }
            BleManager.init.sendData(LocalCmd.CMD_ReadSerialNumber)
            var hw = BleManager.init.readDataSync(500)
            if (hw == null || hw.size < 8) {
                initListener.onResponse(StatusCode.ININ_FAILE.code)
                return
            } else {
                // The serial number counts only when the reply starts with the
                // CMD_CheckSerialNumber header. Bytes 2 to 7 become the hardware number and are
                // joined as appid&hardware&deviceId.
                if (hw[0] == LocalCmd.CMD_CheckSerialNumber[0] && hw[1] == LocalCmd.CMD_CheckSerialNumber[1]) {
                    val hwnum = ByteArray(6)
                    System.arraycopy(hw, 2, hwnum, 0, 6)
                    Constant.hardwareNumber = BytesUtils.bytesToHexString(hwnum)
                    Constant.SNH = appid + "&" + Constant.hardwareNumber + "&" + deviceId
                    SpManager.SNH = Constant.SNH
                    SpManager.hardwareNumber = Constant.hardwareNumber
                    LogUtils.e(tag, "读卡板序列号: ${Constant.hardwareNumber}")
                    initListener.onResponse(StatusCode.ININ_OK.code)
                } else {
                    initListener.onResponse(StatusCode.ININ_FAILE.code)
                }
            }
        } else {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     * Synchronized together with readCardStart, so two callers cannot both see ready true and
     * start two loops.
     */
    @Synchronized
    override fun readCardOnceStart(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        LogUtils.i(tag, "开启外部调用单次读卡")
        // Ignored while a read is already running (ready false); readCardStop or the end of a
        // single read must come first.
        if (!ready) return
        ready = false
        singleReadCard = true
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReadLoop()
    }

    //读卡开启
    @Synchronized
    override fun readCardStart(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        LogUtils.i(tag, "开启读卡11")
        // Same guard as the single read, but it sets continuous mode, so each finished card
        // restarts the search.
        if (!ready) return
        ready = false
        singleReadCard = false
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReadLoop()
    }

    override fun readCardStop() {
        LogUtils.i(tag, "读卡关闭")
        // Clearing decoding and setting ready before the cancel makes the block loop and the
        // task's checks exit instead of starting a new search.
        decoding = false
        cardData = null
        ready = true
        SocketManager.SocketClose()
        if (autoReadTask != null && !autoReadTask!!.isDone) autoReadTask!!.cancel(true)
        sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡关闭成功")
        // The listener is cleared only after the closing message is sent.
        listener = null
    }

}
