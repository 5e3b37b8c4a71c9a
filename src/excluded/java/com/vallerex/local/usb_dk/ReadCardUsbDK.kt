/*
 * Drives a USB HID card reader through one read cycle and repeats it until stopped or, in
 * single-read mode, until a final result. openSocket starts a worker that polls for a card, works
 * out the card type and UID, then either reuses cached card data or opens the server socket.
 * firstLocalData, SecondData and verifyLocalChannel each relay bytes between socket and reader,
 * and verifyLocalChannel hands over to readSectorBlocks. Inherited flags coordinate this: ready
 * stops the loops and blocks new workers, readData aborts sector reads, status caps server
 * attempts and sendCount caps find attempts. readCardInitNFCAndUSB must run before readCardStart.
 */
package com.vallerex.local.usb_dk

import android.content.Context
import android.os.SystemClock
import com.vallerex.autograde.AutoGradeMannger
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ReadCardParent
import com.vallerex.net.SocketManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

class ReadCardUsbDK : ReadCardParent() {


    /**
     * Runs once per instance and overwrites the global reader type, so the last reader created
     * decides what Constant.READCARD_TYPE reports.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_DK
    }

    /**
     * Handles a server reply during authentication. It strips the reply's framing, passes the
     * payload to the card, gets a second value from an internal-authentication command and sends
     * both back to the server in one frame. A success reply moves on to verifyLocalChannel. Token
     * expiry, busy or timeout replies retry via openSocket(true) without searching for a card
     * again. Any other failure closes the socket and reports it.
     */
    override fun SecondData(repSocketData: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================2==========================="
        )

        try {
            var data = repSocketData?.data
            // The payload drops the first three bytes and the last byte: a 20-byte reply gives a
            // 16-byte APDU from indexes 3 to 18. A null reply or one shorter than 4 bytes throws,
            // and the catch below handles it as a retry.
            var serverApdu = ByteArray(data!!.size - 4)
            System.arraycopy(data, 3, serverApdu, 0, serverApdu.size)

            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(serverApdu)
            var localResData = UsbHidDevicedk.instance.usbReadDKMsg(64).second
            if (localResData == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }

            // Only the first 8 bytes of each reader reply go to the server. A reply shorter than 8
            // bytes throws here and also ends in the retry path.
            val findDataCopy = localResData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: ${findDataCopy.size}") //长度： 8
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_InternalAuthentic)
            var upCheckDataDK26ME = UsbHidDevicedk.instance.usbReadDKMsg(64).second
            if (upCheckDataDK26ME == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }
            val upCheckDataCopy = upCheckDataDK26ME.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: ${upCheckDataCopy.size}") //长度： 8

            // The two 8-byte values are joined into one 16-byte body for the type 1 socket
            // command.
            var socketCmd =
                ReadCardUtils.socketCmd(1, findDataCopy + upCheckDataCopy)

            SocketManager.SocketWriteMsg(socketCmd!!)
            val readModel =
                SocketManager.socketReadMsg("")
            // A missing server reply counts as a retry, not a failure. Retries through
            // openSocket(true) still pass the status check in that method, which bounds them.
            if (readModel == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "")
                openSocket(true)
            } else {
                if (readModel.success) {
                    verifyLocalChannel(readModel)
                } else {
                    if (readModel.msg.isTokenExpired) {
                        openSocket(true)
                    } else {
                        if (readModel.msg.isBusy) {
                            openSocket(true)
                            return
                        }


                        if (readModel.msg.isOutTime) {
                            openSocket(true)
                            return
                        }
                        // Reached only for failures other than token expiry, busy or timeout. The
                        // socket is closed before reporting, so the next cycle starts with a fresh
                        // connection.
                        SocketManager.SocketClose()
                        sendReadCardMsg(StatusCode.READCARD_FAILE.code, "" + readModel.msg)
                        // In continuous mode the next card search starts right away. In
                        // single-read mode, setting ready ends the cycle and keeps further workers
                        // from running.
                        if (!singleReadCard) {
                            autoReadCard()
                        } else {
                            ready = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception in the exchange, including the null and size cases above, is treated
            // as a transient error and retried without a new card search.
            LogUtils.e("readcard", "")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "")
            openSocket(true)
            return
        }
    }

    /**
     * Sends the server's last reply to the card, framed the same way as in SecondData, and accepts
     * any non-null reader answer as a passed check. It then sets readData, which openSocket
     * clears, and reads the data sectors on the same thread.
     */
    fun verifyLocalChannel(model: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================3==========================="
        )
        try {
            var data = model?.data
            var serverApdu = ByteArray(data!!.size - 4)
            System.arraycopy(data, 3, serverApdu, 0, serverApdu.size)
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(serverApdu)
            var upDataTwoDK26ME = UsbHidDevicedk.instance.usbReadDKMsg(64).second
            if (upDataTwoDK26ME == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            } else {
                // readData must be true before readSectorBlocks runs, because that method stops at
                // once when it is false.
                readData = true
                readSectorBlocks()
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "")
            openSocket(true)
        }
    }

    /**
     * Starts a fresh cycle with a full card search, unless ready is set. status, sendCount and the
     * command frame are reset first, so a new card is not judged by the previous card's attempts.
     * If setup throws, it reports an unknown error and calls itself again, and this repeats for as
     * long as the failure persists.
     */
    override fun autoReadCard() {
        LogUtils.i("readcard", "")
        try {
            if (ready) {
                return
            }
            isCmd =""
            status = 0
            sendCount = 0
            SegUrl(dn = "")
            openSocket(false)
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "" + e.message)
            autoReadCard()
        }
    }

    /**
     * Does nothing without a listener, since every progress and result message goes to it.
     * Otherwise it reports reading, clears the find counter and begins a cycle.
     */
    fun restartReadCard() {
        if (listener == null) {
            return
        }
        sendReadCardMsg(StatusCode.READCARD_READING.code, "")
        sendCount = 0
        autoReadCard()
    }


    /**
     * Reads sectors 3 to 6 in order, using command and length tables indexed by sector minus 3.
     * For each sector the reply to the first command is read and discarded, the second reply
     * starts the result and later replies are appended. Replies of 16, 32 and 32 bytes therefore
     * store a 64-byte block. Each finished sector is stored and decoded before the next is read,
     * and a null reply aborts with a retry via openSocket(true).
     */
    fun readSectorBlocks( ) {

        for (sector in 3..6) {
            LogUtils.i(
                "readcard",
                "当前解码进度=========================== readUsbData: $sector ======= readData: $readData ===================="
            )
            if (readData) {
                val readDataCmds = NFcCmd.CMD_READ_DATA[sector - 3]
                val readDataLength = LocalCmdDK.CMD_READ_LENGTH[sector - 3]
                var readDataResult: ByteArray? = null
                for (i in readDataCmds.indices) {
                    // readData is checked before each command, so a stop or retry from another
                    // thread ends the read between commands.
                    if (readData) {
                        val cmd = readDataCmds[i]
                        val length = readDataLength[i]

                        UsbHidDevicedk.instance.usbWriteDKAPDUMsg(cmd)

                        var backData:ByteArray? = null
                        // The first command's reply is read with usbReadDKMsg and later ones with
                        // usbReadMsg2, each using the expected length from the table at the same
                        // index.
                        if (i == 0) {
                            backData = UsbHidDevicedk.instance.usbReadDKMsg(length).second
                        } else {
                            backData = UsbHidDevicedk.instance.usbReadMsg2(length)
                        }

                        if (backData == null) {
                            sendReadCardMsg(
                                StatusCode.READCARD_READING.code,
                                "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                            )
                            openSocket(true)
                            return
                        }

                        when (i) {
                            0 -> {

                            }

                            1 -> {
                                readDataResult = backData
                            }

                            else -> {
                                // The result is never null here, because index 1 has already set
                                // it from a non-null reply.
                                readDataResult = readDataResult?.plus(backData)
                            }
                        }
                    }
                }
                // A stop or retry part-way through leaves the sector unfinished: store none of it.
                if (!readData) break

                // Sector 6 goes to fingerprintData rather than to a numbered sector field.
                when (sector) {
                    3 -> {
                        sector3Data = readDataResult
                        decodeSector(3)
                    }

                    4 -> {
                        sector4Data = readDataResult
                        decodeSector(4)
                    }

                    5 -> {
                        sector5Data = readDataResult
                        decodeSector(5)
                    }

                    6 -> {
                        fingerprintData = readDataResult
                        decodeSector(6)
                    }
                }
            } else {
                break
            }

        }
    }

    /**
     * 请求初次本地数据
     */
    override fun firstLocalData() {
        // Reads the DN from the card in two steps. The first is the CMD_SectorDN command, whose
        // reply is only checked for presence. The second is the DN read itself, which must return
        // exactly 32 bytes. The DN becomes the 64-character hex string for SegUrl and the payload
        // of the type -1 socket command, and decodeViaServer continues from there. Every failure
        // retries through openSocket(true).
        try {
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_SectorDN)

            var dnSectorAllData = UsbHidDevicedk.instance.usbReadDKMsg(64).second

            if (dnSectorAllData == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }


            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_READ_DN)
            var dnResultData = UsbHidDevicedk.instance.usbReadDKMsg(64).second
            if (dnResultData == null || dnResultData.size != 32) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }

            // An all-zero DN is treated as a failed read and retried instead of being sent to the
            // server.
            if (BytesUtils.isByteArrayAllZero(dnResultData)) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "")
                openSocket(true)
                return
            }



            SegUrl(dn = BytesUtils.bytesToHexString(dnResultData))
            LogUtils.i("readcard", "" + segUrl)
            isCmd = ReadCardUtils.socketCmd(-1, dnResultData)
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            decodeViaServer()
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_READING.code, "")
            openSocket(true)
            return
        }
    }

    /**
     * Starts one background pass of the reading cycle. With isFind false, the worker searches for
     * a card and reads its UID. With true, it keeps the current uuid and goes straight to the
     * cache check and server attempt. Before submitting, it clears readData so a sector read in
     * progress stops, closes the socket and cancels the previous worker with interruption.
     */
    override fun openSocket(isFind: Boolean) {
        readData = false
        SocketManager.SocketClose()
        if (autoReadCardThread != null) {
            if (!autoReadCardThread!!.isDone) {
                autoReadCardThread!!.cancel(true)
            }
        }
        // When USB is closed, for example after readCardDestory, it reports failure and submits no
        // worker.
        if (!Constant.OPEN_USB) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }

        // Retries with isFind true keep the earlier start, so distime includes the time they took.
        if (!isFind) {
            ctstartTime = SystemClock.elapsedRealtime()
        }

        autoReadCardThread = executor.submit {
            // Checked inside the worker because a stop or an update may happen between submit and
            // run.
            if (ready || AutoGradeMannger.init().isUpgradeing) {
                return@submit
            }
            try {
                if (!isFind) {

                    UsbHidDevicedk.instance.usbReadOtherMsg()

                    sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)

                    var findCard = false
                    // Each failed find attempt waits 100 ms. After four failures in a row,
                    // sendCount is reset, failure is reported and a new cycle starts after 400 ms.
                    // The loop also exits as soon as ready is set.
                    while (!ready) {
                        UsbHidDevicedk.instance.usbWriteMsg(LocalCmdDK.DK26ME_StartFindCard)
                        var findReply = UsbHidDevicedk.instance
                            .usbReadMsg(64, 200)
                        if (findReply != null) {
                            findCard = BytesUtils.bytesToHexString(findReply).startsWith("")
                        }

                        if (findCard) {
                            sendCount =0
                            break
                        } else {
                            sendCount++
                            Thread.sleep(100)
                            //四次断开权限
                            if ( sendCount < 4) {
                                continue
                            }
                            sendCount =0
                            sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            sendReadCardMsg(
                                StatusCode.READCARD_FAILE.code,
                                "读卡失败，自动寻卡开启失败"
                            )

                            SystemClock.sleep(400)
                            autoReadCard()
                            return@submit
                        }
                    }
                    // Reached with findCard false only when ready was set, meaning reading was
                    // stopped.
                    if (!findCard) {
                        return@submit
                    }

                    //寻卡成功 读取UID
                    LogUtils.i("readcard", "")

                    var uidRead = false
                    // Polls for the card-type reply with no attempt limit. Only replies with
                    // command byte 0x63 and data are used, so the loop runs until a type is
                    // handled or ready is set.
                    loop@ while (!ready) {

                        var msg = UsbHidDevicedk.instance.usbReadDKMsg(64,100)

                        var replyCmd = msg.first
                        var returnData = msg.second

                        if (replyCmd ==null){
                            continue
                        }

                        if (replyCmd!= 0x63.toByte() || returnData == null){
                            continue@loop;
                        }

                        // The first data byte selects the branch. Types 1 and 4 finish the cycle
                        // here, and 2 reads an 8-byte UID. Any other value keeps uuid as it was
                        // and goes on to the server path.
                        var type :Int = returnData[0].toInt()

                        LogUtils.i("readcard",BytesUtils.bytesToHexString(returnData))

                        // LCT卡
                        if (type == 1) {
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                                icCode = -1
                                sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                var mHictypeData = ByteArray(0)
                                UsbHidDevicedk.instance.usbWriteMsg(
                                    UsbHidDevicedk.instance.pushDataFormat(mHictypeData)
                                )
                                val pair = UsbHidDevicedk.instance.usbReadDKMsg(64)

                                var cardTypeData = pair.second

                                // The UID is the hex of reply bytes 8 to 15, which is 16
                                // characters, and characters 4 to 7 classify the card, so bytes 10
                                // and 11 decide. A value outside the three matches leaves icCode
                                // at -1, which skips the success report but still starts the next
                                // cycle.
                                if (pair.first != null && cardTypeData != null && cardTypeData.size >= 20) {
                                    uuid = BytesUtils.bytesToHexString(cardTypeData.copyOfRange(8, 16))
                                    val lctType = uuid.substring(4, 8)
                                    if (lctType == "6604") {
                                        icCode = StatusCode.CARD_LCT_STUDENT.code
                                    } else if (lctType == "6605") {
                                        icCode = StatusCode.CARD_LCT_OLD.code
                                    } else if (lctType.startsWith("66")) {
                                        icCode = StatusCode.CARD_LCT_NORMAL.code
                                    }
                                    if (icCode != -1 && uuid.isNotEmpty()) {
                                        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                        mainHandler.sendEmptyMessage(1004)
                                        voice()
                                    }
                                    autoReadCard()
                                    return@submit
                                } else {
                                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                    autoReadCard()
                                    return@submit
                                }

                            } else {
                                // Cards of this type are ignored unless the CARD_LCT scan type is
                                // enabled.
                                autoReadCard()
                                return@submit
                            }
                        }

                        // IC卡
                        if (type == 4) {
                            sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            icCode = StatusCode.CARD_IC.code
                            // The UID here is the hex of data bytes 1 to 4, which is 8 characters,
                            // and no server step follows.
                            uuid = BytesUtils.bytesToHexString(returnData.copyOfRange(1, 5))
                            sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                            mainHandler.sendEmptyMessage(1004)
                            voice()
                            autoReadCard()
                            return@submit
                        }

                        // 读取UUID
                        if (type == 2) {
                            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_READ_UUID)

                            val csn = UsbHidDevicedk.instance.usbReadDKMsg(64).second
                            // The UID must be exactly 8 bytes, giving 16 hex characters. Any other
                            // length fails this card and restarts.
                            if (csn == null || csn.size != 8) {
                                sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                autoReadCard()
                                return@submit
                            } else {
                                uuid = BytesUtils.bytesToHexString(csn)
                            }
                        }

                        Constant.count = 0
                        LogUtils.i("readcard", "${uuid}")
                        // The timing start is taken again once the UID is known, so distime counts
                        // from the UID read rather than from the search.
                        ctstartTime= SystemClock.elapsedRealtime()
                        sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        sendReadCardMsg(StatusCode.READCARD_START.code, "")
                        uidRead = true
                        break@loop
                    }
                    if (!uidRead) {
                        return@submit
                    }
                }


                // With local caching on, the same card read twice in a row skips the server. For
                // example, a start at 1000 ms and a match at 1350 ms stores a distime of 350 ms.
                // Any other card clears cardData first.
                if (Constant.isOpenLocalCache && cardData?.uuid == uuid) {
                    voice()
                    lastReadSuccessTime = SystemClock.elapsedRealtime()
                    cardData?.distime = SystemClock.elapsedRealtime() - ctstartTime
                    sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "")
                    mainHandler.sendEmptyMessage(1001)
                    if (!singleReadCard) {
                        autoReadCard()
                    } else {
                        ready = true
                    }
                    return@submit
                }
                cardData = null

                // status counts server attempts since the last autoReadCard. Passes with status 0
                // to 3 open the socket and raise it, reaching 4, and the fifth pass reports a
                // socket error instead.
                if (status > 3) {
                    LogUtils.i("readcard", "")
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, "" + StatusCode.SOCKET_SYS_CODE.code)
                    if (!singleReadCard) {
                        autoReadCard()
                    } else {
                        ready = true
                    }
                    return@submit
                } else {
                    status = status + 1
                    LogUtils.i("readcard", "")
                    // The socket is opened with this reader passed in as the object it reports to.
                    SocketManager.SocketOpen(this)
                }
            } catch (e: Exception) {
                // Any worker exception ends the pass as a failure carrying its message, not as a
                // retry.
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "" + e.message)
                LogUtils.e("readcard", "" + e.message)
                if (!singleReadCard) {
                    autoReadCard()
                } else {
                    ready = true
                }
            }
        }
    }

    /**
     * 初始化
     */
    override fun readCardInitNFCAndUSB(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // The server address is replaced and saved only when both an IP and a non-zero port are
        // given; otherwise the stored ones stay. The token is cleared on every init, so no earlier
        // token is reused.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevicedk.instance.initDevice(context, appid, initListener)
    }

    /**
     * 开始解码
     */
    @Synchronized
    override fun readCardStart(context: Context,readCardListener: ReadCardListener) {
        // Ignored while a cycle is active, which is when ready is false. A start switches to
        // continuous mode.
        if (!ready) {
            return
        }
        ready = false
        singleReadCard = false
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        restartReadCard()
    }

    /**
     * 停止解码
     *
     */
    override fun readCardStop() {
        // ready is set before the socket and worker are torn down, so every loop checking it
        // exits. The listener is cleared last, so it still receives the closing message.
        LogUtils.i("readcard", "")
        readData = false
        cardData = null
        ready = true
        UsbHidDevicedk.instance.restartUsb()
        SocketManager.SocketClose()
        if (autoReadCardThread != null) {
            if (!autoReadCardThread!!.isDone) {
                autoReadCardThread!!.cancel(true)
            }
        }
        sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡关闭成功")
        listener = null
    }

    override fun sendReadCardMsg(code: Int, msg: String) {
        super.sendReadCardMsg(code, msg)
        // In single-read mode, the first final success or failure sets ready. This makes new
        // workers exit at once and makes autoReadCard return.
        if ((StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) && singleReadCard) {
            ready = true
        }
    }

    override fun usbOpenReadCard() {
        // Resumes only when reading was started and not stopped, and a listener exists to receive
        // results.
        if (ready) {
            return
        }
        if (listener == null) {
            return
        }
        restartReadCard()
    }

    override fun voice() {
        super.voice()
        if (Constant.OPEN_VOICE) {
        }
    }


    /**
     * Unlike readCardStop, this clears OPEN_USB, so any later openSocket reports a missing USB
     * interface. It also closes the USB device rather than restarting it.
     */
    fun readCardDestory() {
        cardData = null
        listener = null
        readData = false
        SocketManager.SocketClose()
        Constant.OPEN_USB = false
        if (autoReadCardThread != null) {
            if (!autoReadCardThread!!.isDone) {
                autoReadCardThread!!.cancel(true)
            }
        }
        UsbHidDevicedk.instance.closeUsb()
    }
}
