/*
 * Drives a USB card reader through a read loop and reports each step to a listener through
 * sendReadCardMsg. readCardStart or readCardOnceStart clears `ready` and calls startReadCard, then
 * autoReadCard, then openSocket, which schedules one task on `executor`. In that task the reader
 * is told to scan and a card is awaited. Other card types are read locally, while the branch the
 * code compares against CMD_AutoScan_ID_OK goes through staged exchanges between the card and a
 * socket server (firstLocalData, SecondData, processStageThree, readDataBlocks). The fields
 * `ready`, `manualMode`, `retryCount`, `status`, `uuid`, `icCode`, `cardData`, `decoding` and
 * `autoReadTask` are shared across these methods and the task. In auto mode each outcome calls
 * autoReadCard again; in manual mode a final success or failure sets `ready` to true, which ends
 * the session.
 */
package com.vallerex.local.usb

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
import com.vallerex.enums.EnableCardScanType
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

/**
 * `ready` true means idle: autoReadCard and the scheduled task both return at once while it is
 * true, so setting it stops the loop, and the start methods only proceed when it is true.
 */
class ReadCardUsb : ReadCardParent() {

    init {
        // Each construction of this class sets the global reader type to USB.
        Constant.READCARD_TYPE = ReadCardType.USB
    }


    /**
     * Resets the per-attempt state (pending command, socket-open counter `status`, retry counter,
     * dn, uuid) and begins a fresh attempt with card detection. When the catch below runs in
     * manual mode, its READCARD_FAILE message sets `ready`, so the recursive call returns at once.
     */
    override fun autoReadCard() {
        LogUtils.i("readcard","开启任务")
        try {
            if (ready) return
            pendingCmd = ""
            status = 0
            retryCount = 0
            dn =""
            uuid=""
            openSocket(false)
        }catch (e:Exception){
            sendReadCardMsg(StatusCode.READCARD_FAILE.code , "未知异常" +  StatusCode.UNKONW_ERROR.code )
            LogUtils.e("readcard","寻卡未知异常" + e.message)
            autoReadCard()
        }
    }

    /**
     * 重新开启（open）socket
     */
    override fun openSocket(retry: Boolean) {
        // Clearing `decoding` makes a running readDataBlocks loop stop before its next block.
        // retry=false starts from card detection; retry=true skips detection, keeps the current
        // uuid and goes straight to the cache check and a new socket open.
        decoding = false
        SocketManager.SocketClose()
        // Only one task runs at a time: any unfinished earlier task is cancelled with interruption
        // before a new one is submitted.
        if (autoReadTask != null && !autoReadTask!!.isDone) {
            autoReadTask?.cancel(true)
        }
        // With USB disabled, nothing is scheduled and nothing calls autoReadCard again, so the
        // loop halts here until restarted.
        if (!Constant.OPEN_USB) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }
        // Only a fresh attempt resets startTime, so retries keep timing from the first try; the
        // value feeds `distime` on a cache hit.
        if (!retry) startTime = SystemClock.elapsedRealtime()
        autoReadTask = executor.submit(Runnable {
            // Checked inside the task because `ready` or a firmware upgrade may change between
            // submit and run.
            if (ready || AutoGradeMannger.init().isUpgradeing) return@Runnable
            try {
                if (!retry) {
                    UsbHidDevice.instance.usbReadOtherMsg()
                    if (!manualMode) {
                        LogUtils.i("readcard", "发送寻卡指令")
                        sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        // Write retry: `retryCount` is checked at 0,1,2,3 and then 4, so there are
                        // 4 retries after the first write (5 writes in all). The attempt is
                        // abandoned when the count reaches 4.
                        var bytes = UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                        while (bytes == null) {
                            if (retryCount > 3) {
                                sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                sendReadCardMsg(
                                    StatusCode.READCARD_FAILE.code,
                                    "读卡失败1，" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                                )
                                SystemClock.sleep(400)
                                autoReadCard()
                                return@Runnable
                            }
                            retryCount++
                            bytes = UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                        }
                        retryCount = 0
                        // Same limit for the reply: up to 5 reads with 100 ms between them. After
                        // that, the failure is reported and the attempt restarts after 400 ms.
                        var autoScanReply = UsbHidDevice.instance.usbReadFirstMsg(64)
                        while (autoScanReply == null) {
                            if (retryCount > 3) {
                                sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                sendReadCardMsg(
                                    StatusCode.READCARD_FAILE.code,
                                    "读卡失败2，" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                                )
                                SystemClock.sleep(400)
                                autoReadCard()
                                return@Runnable
                            }
                            SystemClock.sleep(100)
                            retryCount++
                            autoScanReply = UsbHidDevice.instance.usbReadFirstMsg(64)
                        }
                        retryCount = 0
                        // Only the first two bytes are compared with CMD_AutoScan_OK; on a
                        // mismatch the attempt restarts with no status message.
                        if (autoScanReply[0] != LocalCmd.CMD_AutoScan_OK[0] || autoScanReply[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                            autoReadCard()
                            return@Runnable
                        }

                        LogUtils.i("readcard", "寻卡中")
                        // Polls every 50 ms with no timeout. It leaves the loop only when a
                        // response arrives, when `ready` becomes true (readCardStop) or when
                        // OPEN_USB is cleared (readCardDestory).
                        var cardRsp: ByteArray? = UsbHidDevice.instance.usbReadFindCardMsg(64)
                        while (cardRsp == null) {
                            if (ready) return@Runnable
                            if (Constant.OPEN_USB) {
                                SystemClock.sleep(50)
                                cardRsp = UsbHidDevice.instance.usbReadFindCardMsg(64)
                            } else {
                                sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                autoReadCard()
                                return@Runnable
                            }
                        }

                        LogUtils.i("readcard", "usb寻卡成功：" + CodeUtil.bytesToHexString(cardRsp) )
                        Constant.count = 0
                        // 非身份证：依次识别其他类型卡
                        if (cardRsp[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                            sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            if (ready) return@Runnable
                            // -1 marks "no type identified yet"; uuid is cleared so a value from
                            // an earlier card cannot leak into this result.
                            icCode = -1
                            uuid = ""
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && icCode == -1) {
                                UsbHidDevice.instance.usbWriteMsg(LocalCmd.GreenCityPass)
                                val bytes = UsbHidDevice.instance.usbReadMsg(64)
                                // The reply must be longer than 20 bytes and start 0x15 0x00. uuid
                                // becomes hex chars 24..40, which are bytes 12..19, and the type
                                // comes from uuid chars 4..8. For example, uuid "12346604ABCDEF01"
                                // gives "6604", which maps to CARD_LCT_STUDENT. A prefix not
                                // starting with "66" leaves icCode at -1 with uuid already set, so
                                // later probes still run and may overwrite it.
                                if (bytes != null && bytes.size > 20 && bytes[0] == 0x15.toByte() && bytes[1] == 0x00.toByte()) {
                                    val rspinfo = CodeUtil.bytesToHexString(bytes)
                                    uuid = rspinfo.subSequence(24, 40).toString()
                                    val typePrefix = uuid.subSequence(4, 8).toString()
                                    if (typePrefix == "6604") {
                                        icCode = StatusCode.CARD_LCT_STUDENT.code
                                    } else if (typePrefix == "6605") {
                                        icCode = StatusCode.CARD_LCT_OLD.code
                                    } else if (typePrefix.startsWith("66")) {
                                        icCode = StatusCode.CARD_LCT_NORMAL.code
                                    }
                                }
                            }

                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && icCode == -1) {
                                UsbHidDevice.instance.usbWriteMsg(LocalCmd.SocialCardId)
                                val rsp = UsbHidDevice.instance.usbReadMsg(64)
                                // An SB match needs the reply to start 0x14 0x00; uuid is hex
                                // chars 16..42, which are bytes 8..20 (13 bytes).
                                if (rsp != null && rsp[0] == 0x14.toByte() && rsp[1] == 0x00.toByte()) {
                                    icCode = StatusCode.CARD_SB.code
                                    val rspinfo = CodeUtil.bytesToHexString(rsp)
                                    uuid = rspinfo.subSequence(16, 42).toString()
                                }
                            }
                            // M1卡
                            if (Constant.hasEnableCardScanType(
                                    EnableCardScanType.CARD_M1
                                ) && icCode == -1
                            )
                            {
                                UsbHidDevice.instance.usbWriteMsg(LocalCmd.M1CardNo)
                                val bytes = UsbHidDevice.instance.usbReadMsg(64)
                                if (bytes != null) {
                                    // An M1 match needs both of the first two reply bytes to be
                                    // nonzero. uuid joins the first 7 bytes of the detection
                                    // response and the first 8 bytes of the M1 reply with a comma,
                                    // e.g. "AABBCCDDEEFF00,0011223344556677".
                                    if (bytes[0] != 0.toByte() && bytes[1] != 0.toByte()) {
                                        icCode = StatusCode.CARD_M1.code
                                        val rspinfo = CodeUtil.bytesToHexString(cardRsp)
                                        uuid = rspinfo.subSequence(0, 14).toString()
                                        val rspinfos = CodeUtil.bytesToHexString(bytes)
                                        uuid = uuid + "," + rspinfos.subSequence(0, 16)
                                    }
                                }
                            }

                            // Fallback IC: byte 2 of the detection response (hex chars 4..6) gives
                            // the uid length, and the uid starts at byte 3. For example, byte 2 =
                            // 0x04 gives hex chars 6..14, which are bytes 3..6.
                            if (icCode == -1) {
                                icCode = StatusCode.CARD_IC.code
                                val rspinfo = CodeUtil.bytesToHexString(cardRsp)
                                val uidLength = CodeUtil.hexToDec(rspinfo.subSequence(4, 6).toString())
                                uuid = rspinfo.subSequence(6, 6 + uidLength * 2).toString()
                            }
                            // Success (with message 1004 posted to mainHandler and the beep) is
                            // reported only for a non-empty uuid. This branch runs only in auto
                            // mode, and whatever the result it waits 50 ms and starts a new
                            // attempt.
                            if(icCode != -1 && uuid.isNotEmpty()){
                                sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                mainHandler.sendEmptyMessage(1004)
                                voice()
                            }
                            SystemClock.sleep(50)
                            autoReadCard()
                            return@Runnable
                        }
                        // The branch matching CMD_AutoScan_ID_OK takes its 8-byte uuid from offset
                        // 3 of the detection response. startTime is reset so `distime` counts from
                        // detection.
                        val uidBytes = ByteArray(8)
                        System.arraycopy(cardRsp, 3, uidBytes, 0, 8)
                        uuid = CodeUtil.bytesToHexString(uidBytes)

                        LogUtils.i("readcard", "寻卡成功")
                        startTime = SystemClock.elapsedRealtime()
                        sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    } else{
                        // Manual mode skips auto-scan. It sends Cmd_Uid once, with one resend if
                        // no reply comes back.
                        sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_Uid)
                        var cardRsp = UsbHidDevice.instance.usbReadUidMsg(64)
                        if (cardRsp == null) {
                            UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_Uid)
                            cardRsp = UsbHidDevice.instance.usbReadUidMsg(64)
                            // If both Cmd_Uid reads fail, the same LCT/SB probing is used, with an
                            // explicit IC command as the last probe. This path always ends the
                            // manual session with `ready` true.
                            if (cardRsp == null) {
                                icCode = -1
                                uuid=""
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && icCode == -1) {
                                    UsbHidDevice.instance.usbWriteMsg(LocalCmd.GreenCityPass)
                                    val bytes = UsbHidDevice.instance.usbReadMsg(64)
                                    if (bytes != null && bytes.size > 20 && bytes[0] == 0x15.toByte() && bytes[1] == 0x00.toByte()) {
                                        val rspinfo = CodeUtil.bytesToHexString(bytes)
                                        uuid = rspinfo.subSequence(24, 40).toString()
                                        val typePrefix = uuid.subSequence(4, 8).toString()
                                        if (typePrefix == "6604") {
                                            icCode = StatusCode.CARD_LCT_STUDENT.code
                                        } else if (typePrefix == "6605") {
                                            icCode = StatusCode.CARD_LCT_OLD.code
                                        } else if (typePrefix.startsWith("66")) {
                                            icCode = StatusCode.CARD_LCT_NORMAL.code
                                        }
                                    }
                                }
                                // 社保卡
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && icCode == -1) {
                                    UsbHidDevice.instance.usbWriteMsg(LocalCmd.SocialCardId)
                                    val bytes = UsbHidDevice.instance.usbReadMsg(64)
                                    if (bytes != null && bytes[0] == 0x14.toByte() && bytes[1] == 0x00.toByte()) {
                                        icCode = StatusCode.CARD_SB.code
                                        val rspinfo = CodeUtil.bytesToHexString(bytes)
                                        uuid = rspinfo.subSequence(16, 42).toString()
                                    }
                                }

                                if (icCode == -1) {
                                    //发送IC卡指令
                                    UsbHidDevice.instance.usbWriteMsg(LocalCmd.cmd_ic)
                                    val bytes = UsbHidDevice.instance.usbReadMsg(64)
                                    if (bytes != null) {
                                        // The IC reply must match cmd_ic_OK in its first two
                                        // bytes. Byte 3 (hex chars 6..8) is the uid length and the
                                        // uid starts at byte 4; e.g. 0x07 gives 14 hex chars. A
                                        // null reply leaves icCode at -1 and falls to the failure
                                        // report.
                                        if (bytes[0] != LocalCmd.cmd_ic_OK[0] || bytes[1] != LocalCmd.cmd_ic_OK[1]) {
                                            sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                            sendReadCardMsg(StatusCode.READCARD_FAILE.code,"解码失败")
                                            ready = true
                                            return@Runnable
                                        }
                                        sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                        val rspinfo = CodeUtil.bytesToHexString(bytes)
                                        val uidLength = CodeUtil.hexToDec(rspinfo.subSequence(6, 8).toString())
                                        uuid = rspinfo.subSequence(8, 8 + uidLength * 2).toString()
                                        icCode = StatusCode.CARD_IC.code
                                    }
                                }
                                if(icCode != -1 && uuid.isNotEmpty()){
                                    sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                    mainHandler.sendEmptyMessage(1004)
                                    voice()
                                }else{
                                    sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                    sendReadCardMsg(StatusCode.READCARD_FAILE.code,"解码失败")
                                }
                                ready = true
                                return@Runnable

                            }
                        }
                        // The manual Cmd_Uid reply carries the uid at offset 2, one byte earlier
                        // than the auto-scan detection response.
                        val uidBytes = ByteArray(8)
                        System.arraycopy(cardRsp, 2, uidBytes, 0, 8)
                        uuid = CodeUtil.bytesToHexString(uidBytes)
                        startTime = SystemClock.elapsedRealtime()
                        sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    }
                    // Both fresh paths fall through to here; a retry (retry=true) jumps straight
                    // to the cache check below.
                    sendReadCardMsg(StatusCode.READCARD_START.code, "读卡中...")
                }
                // With local caching on, a repeat of the last decoded uuid reuses `cardData`
                // without contacting the server: it updates `distime`, beeps, reports success and
                // posts 1001.
                if (Constant.isOpenLocalCache && cardData?.uuid == uuid) {
                    cardData?.apply { distime = SystemClock.elapsedRealtime() - startTime }
                    voice()
                    sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "解码完成")
                    mainHandler.sendEmptyMessage(1001)
                    if (!manualMode) autoReadCard() else ready = true
                    return@Runnable
                }

                // Clearing `cardData` keeps a stale result from being reused. `status` is reset
                // only in autoReadCard, so socket opens are allowed at status 0..3 (four per
                // attempt), and the fifth call fails the attempt.
                cardData = null
                if (status > 3) {
                    LogUtils.i("readcard", "任务失败")
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                    if (!manualMode) autoReadCard() else ready = true
                    return@Runnable
                }

                status++
                LogUtils.i("readcard", "socket开启")
                // The instance itself is passed to SocketManager.SocketOpen.
                SocketManager.SocketOpen(this@ReadCardUsb)

            }catch (e:Exception){
                sendReadCardMsg(StatusCode.READCARD_FAILE.code , "未知异常" + e.message )
                LogUtils.e("readcard","未知异常" + e.message)
                if (!manualMode) autoReadCard() else ready = true
            }

        })
    }

    /**
     * Stage 0: sends CMD_USB_READ[0] to the card and sets dn from reply bytes 2..33 (32 bytes). An
     * all-zero block is treated as a failure. Every failure path calls openSocket(true), which
     * counts against the four-open limit. On success the reply is wrapped as stage-0 pendingCmd
     * and decodeViaServer is called.
     */
    override fun firstLocalData() {
        try {
            val zeroCmd = LocalCmd.CMD_USB_READ[0]
            val zeroData = ReadCardUtils.localCmdUsb(0,0,zeroCmd)
            if(zeroData == null){
                sendReadCardMsg(StatusCode.READCARD_READING.code , "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }
            //解析dn
            val dnData = ByteArray(32)
            System.arraycopy(zeroData,2,dnData,0,dnData.size)
            if (BytesUtils.isByteArrayAllZero(dnData)) {
                sendReadCardMsg(StatusCode.READCARD_READING.code , "dn码失败，重试中")
                openSocket(true)
                return
            }
            dn  = CodeUtil.bytesToHexString(dnData)
            //发送服务器
            pendingCmd = ReadCardUtils.socketCmd(0, zeroData)
            LogUtils.e("readcard","-------------------------socketDnCmd")
            decodeViaServer()

        }catch (e:Exception){
            sendReadCardMsg(StatusCode.READCARD_READING.code , "服务器解码失败:1，重试中")
            openSocket(true)
        }
    }

    /**
     * Stage 1: copies 8 bytes from offset 10 of the server reply data and appends them to
     * CMD_USB_READ[1]. The card's answer is then sent to the server as stage 1, and the reply
     * tagged "BBB2" is awaited. A null `data` or a too-short array throws and is handled by the
     * catch as a retry.
     */
    override fun SecondData(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val secondCmd = LocalCmd.CMD_USB_READ[1]
            val socketResultContent = data!!.data
            val localStartBytes = ByteArray(8)
            System.arraycopy(socketResultContent, 10, localStartBytes, 0, localStartBytes.size)
            val secondCmds = secondCmd + localStartBytes
            //本地通信发送原始指令
            val secondData = ReadCardUtils.localCmdUsb(0,1,secondCmds)
            if(secondData == null){
                sendReadCardMsg(StatusCode.READCARD_READING.code , "本地通信检查1失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }
            val socketNextCmd =  ReadCardUtils.socketCmd(1, secondData)
            SocketManager.SocketWriteMsg(socketNextCmd!!)
            val reply = SocketManager.socketReadMsg("BBB2")
            if (reply == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code , "服务器解码失败2，重试中")
                openSocket(true)
                return
            }
            //服务器返回的数据里面
            if (!reply.success) {
                // Token-expired, busy and timeout replies are retried through a new socket open;
                // any other server error is final for this attempt.
                if(isTokenExpired(reply.msg) || isBusy(reply.msg) || isOutTime(reply.msg)){
                  openSocket(true)
                }else{
                   SocketManager.SocketClose()
                   sendReadCardMsg(StatusCode.READCARD_FAILE.code , "读卡失败，" + reply.msg )
                   if (!manualMode) autoReadCard() else ready = true
                }
                return
            }
            processStageThree(reply)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            sendReadCardMsg(StatusCode.READCARD_READING.code , "服务器 解码异常，重试中")
            openSocket(true)
        }
    }

    /**
     * Stage 2 takes the same 8 bytes from offset 10 of the stage-1 reply and sends them to the
     * card with CMD_USB_READ[2]. It does not contact the server; the card's answer is only checked
     * for null before block reading begins.
     */
    fun processStageThree(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val thirdCmd = LocalCmd.CMD_USB_READ[2]
            val socketResultContent = data!!.data
            val localStartBytes = ByteArray(8)
            System.arraycopy(socketResultContent, 10, localStartBytes, 0, localStartBytes.size)
            val thirdCmds = thirdCmd + localStartBytes
            //本地通信发送原始指令
            val thirdData = ReadCardUtils.localCmdUsb(0,2,thirdCmds)
            if(thirdData == null){
                sendReadCardMsg(StatusCode.READCARD_READING.code , "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }
            // Set just before block reading so openSocket or readCardStop can halt it by clearing
            // the flag.
            decoding = true
            readDataBlocks()
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            sendReadCardMsg(StatusCode.READCARD_READING.code , "服务器 解码异常，重试中")
            openSocket(true)
        }
    }

    //读取数据块
    fun readDataBlocks() {
       // Reads blocks 3..6, checking `decoding` before each so a stop takes effect between blocks.
       // The local `cardData` here is separate from the field of the same name. Each block is
       // stored and passed to decodeSector; a failed read ends the attempt without a socket retry.
       for (i in 3..6){
            LogUtils.i("readcard", "当前解码进度=========================== readUsbData: " + i + " ======= readData: $decoding" + " ====================")
            if(!decoding) break
            val cmds = LocalCmd.CMD_USB_READ[i]
            val cardData = ReadCardUtils.localCmdUsb(0,i,cmds)
            if(cardData == null){
                sendReadCardMsg(StatusCode.READCARD_FAILE.code , "本地通信异常，读卡结束" + StatusCode.LOCAL_DATA_ERROR.code)
                if (!manualMode) autoReadCard() else ready = true
                return
            }

            when (i) {
                3 -> {
                    sector3Data = cardData
                    decodeSector(3)
                }
                4-> {
                    sector4Data = cardData
                    decodeSector(4)
                }
                5-> {
                    sector5Data = cardData
                    decodeSector(5)
                }
                6-> {
                    fingerprintData = cardData
                    decodeSector(6)
                }
            }
        }
    }


    /**
     * 启动读卡
     */
    @Synchronized
    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        // @Synchronized with the `ready` check lets only one caller start a session; this one runs
        // in auto (looping) mode.
        LogUtils.i("readcard", "开启读卡11")
        if(!ready) return
        ready = false
        manualMode = false
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReadCard()
    }

    /**
     * 启动外部调用一次读卡
     */
    @Synchronized
    override fun readCardOnceStart(context: Context, readCardListener: ReadCardListener) {
        // Manual mode makes one attempt: the sendReadCardMsg override sets `ready` on the first
        // final success or failure.
        LogUtils.i("readcard", "开启外部调用单次读卡")
        if(!ready) return
        ready = false
        manualMode = true
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReadCard()
    }

    /**
     * 读卡开启循环事件
     */
    fun startReadCard(){
        // In auto mode, auto-scan is closed and one 64-byte reply is read before the loop sends
        // CMD_OpenAutoScan.
        if (Constant.OPEN_USB && !manualMode) {
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            UsbHidDevice.instance.usbReadMsg(64)
        }
        // Without a listener, or during a firmware upgrade, nothing is scheduled.
        if(listener == null) return
        if(AutoGradeMannger.init().isUpgradeing){
            sendReadCardMsg(StatusCode.READCARD_READING.code , "读卡板正在升级中，请稍后...")
            return
        }
        sendReadCardMsg(StatusCode.READCARD_READING.code , "开启读卡")
        retryCount = 0
        autoReadCard()
    }

    /**
     * `ready` is set first so the running task and any autoReadCard call stop. The USB device is
     * restarted, the socket is closed and any unfinished task is cancelled.
     */
    override fun readCardStop() {
        LogUtils.i("readcard","读卡关闭")
        decoding = false
        cardData = null
        ready = true
        UsbHidDevice.instance.restartUsb()
        SocketManager.SocketClose()
        if (autoReadTask != null && !autoReadTask!!.isDone) {
            autoReadTask?.cancel(true)
        }
        sendReadCardMsg(StatusCode.READCARD_READING.code , "读卡关闭成功")
        // Cleared on the main thread after the status above, so the listener still gets it
        mainHandler.post { if (ready) listener = null }
    }

    /**
     * Clearing OPEN_USB also makes openSocket refuse to schedule and ends the find-card poll.
     * Unlike readCardStop, the device is closed here rather than restarted.
     */
    fun readCardDestory() {
        cardData = null
        listener = null
        Constant.OPEN_USB = false
        if (autoReadTask != null && !autoReadTask!!.isDone) {
            autoReadTask?.cancel(true)
        }
        UsbHidDevice.instance.closeUsb()
        // 关闭Socket连接, as readCardStop does
        SocketManager.SocketClose()
    }

    /**
     * When OPEN_VOICE is on, the reader beep command is sent after the parent's voice(), and
     * resent once if the first write returns null.
     */
    override fun voice() {
        super.voice()
        if (Constant.OPEN_VOICE) {
            if (UsbHidDevice.instance.usbWriteMsg(LocalCmd.cmd_voice) == null)
                UsbHidDevice.instance.usbWriteMsg(LocalCmd.cmd_voice)
        }
    }


    /**
     * The server address is stored only when both ip is non-empty and port is non-zero; otherwise
     * the earlier values stay. The stored token is cleared before device init.
     */
    override fun readCardInitNFCAndUSB(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        if(ip.isNotEmpty() && port != 0){
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevice.instance.initDevice(context,appid,initListener)
    }

    /**
     * Skipped during a firmware upgrade. Close-auto-scan and reset are written without reading
     * replies, and exceptions are only logged.
     */
    override fun readReSet() {
        super.readReSet()
        try {
            LogUtils.e("readcard","读卡板复位-------->")
            if(AutoGradeMannger.init().isUpgradeing){
                LogUtils.e("readcard","读卡板正在升级中-------->")
                return
            }
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_RESET)
        }catch (e:Exception){
            LogUtils.e("readcard","读卡板复位异常：" + e.message)
        }
    }

    /**
     * In manual mode, any READCARD_FAILE or READCARD_SUCCESS report ends the session. Paths that
     * send those messages therefore stop even where they do not set `ready` themselves;
     * FIND_CARD_* codes do not.
     */
    override fun sendReadCardMsg(code: Int, msg: String) {
        super.sendReadCardMsg(code, msg)
        if(( StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) && manualMode){
            ready = true
        }
    }

    /**
     * Restarts the loop only while a session is active (`ready` false) and a listener is still
     * set.
     */
    override fun usbOpenReadCard() {
        if(ready) return
        if(listener == null) return
        startReadCard()
    }

}
