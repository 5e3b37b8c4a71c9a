/*
 * Drives a serial-port card reader through repeated read cycles. autoReadCard resets per-card
 * state and calls openSocket, whose background task searches for a card. Cards that take the
 * non-ID path are identified locally over the serial port; the others open a socket to a decoding
 * server. firstLocalData and SecondData each handle one server-driven step, and SecondData
 * continues through verifyLocalStage3 into readLocalStages, mixing LocalCmd.CMD_USB_READ serial
 * commands with server round trips. Shared fields such as ready, decoding, status, retryCount,
 * uuid, dn and pendingCmd carry state between these calls and the worker thread.
 * readCardInitSerialPort runs first, readCardStart begins a session only while ready is true, and
 * readCardStop ends it.
 */
package com.vallerex.local.serialport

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
import java.io.File
import java.io.IOException

/**
 * Constructing an instance sets the global Constant.READCARD_TYPE, so the last reader created
 * decides the type seen by any other code reading that constant.
 */
class ReadCardSerialPort : ReadCardParent() {

    init {
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT
    }

    /**
     * Copies data bytes 10–17 of the server reply onto the stage-1 command, runs it on the serial
     * port, forwards the result to the server, then reads a reply tagged BBB2 and continues to
     * verifyLocalStage3. A null reply, or data shorter than 18 bytes, throws and lands in the
     * catch, which retries with openSocket(true).
     */
    override fun SecondData(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================" )
        try {
            val cmd = LocalCmd.CMD_USB_READ[1]
            val bytes = data?.data
            val localStartBytes = ByteArray(8)
            System.arraycopy(bytes!!, 10, localStartBytes, 0, 8)
            val secondStatusCmd: ByteArray = cmd + localStartBytes

            // 本地内部检查
            val stage2Data: ByteArray = ReadCardUtils.localCmdSerialPort(0, 1, secondStatusCmd)
                ?: run {
                    // A missing local reply is treated as transient: openSocket(true) keeps
                    // startTime and the uuid already found, and only increments status.
                    sendReadCardMsg(
                        StatusCode.READCARD_READING.code,
                        "本地通信内部检查失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    openSocket(true)
                    return
                }

            // 发送到服务器解码
            val stage3Cmd: String = ReadCardUtils.socketCmd(1, stage2Data)!!
            SocketManager.SocketWriteMsg(stage3Cmd)

            // 读取socket数据
            val response: RepSocketData? = SocketManager.socketReadMsg("BBB2")
            if (response == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "服务器解码失败2，重试中"
                )
                openSocket(true)
                return
            }

            // Token-expiry, busy and timeout replies retry on a new socket without a new card
            // search. Any other failure closes the socket, reports the server message and restarts
            // through autoReadCard, which clears status, dn and uuid.
            if (!response.success) {
                if (isTokenExpired(response.msg) || isBusy(response.msg) || isOutTime(response.msg)) {
                    openSocket(true)
                    return
                }
                SocketManager.SocketClose()
                sendReadCardMsg(
                    StatusCode.READCARD_FAILE.code,
                    "读卡失败，" + response.msg
                )
                autoReadCard()
                return
            }
            verifyLocalStage3(response)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }
    }

    /**
     * Takes data bytes 10–17 of the reply onto the stage-2 command. The serial reply is only
     * checked for null, and a non-null reply starts the sector reads. Exceptions, including a null
     * or short reply, retry via openSocket(true).
     */
    fun verifyLocalStage3(response: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================" )
        try {
            val cmd = LocalCmd.CMD_USB_READ[2]
            val backData = response?.data
            val localStartBytes = ByteArray(8)
            System.arraycopy(backData!!, 10, localStartBytes, 0, 8)
            val finalCmd: ByteArray = cmd + localStartBytes
            ReadCardUtils.localCmdSerialPort(0, 2, finalCmd)
                ?: run {
                    sendReadCardMsg(
                        StatusCode.READCARD_READING.code,
                        "本地通信外部检查失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    openSocket(true)
                    return
                }
            // decoding gates the sector loop. readCardStop clears it, which stops further stages.
            decoding = true
            readLocalStages()
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }
    }

    /**
     * 自动启动
     */
    override fun autoReadCard() {
        LogUtils.i("readcard", "串口开启任务")
        try {
            // While ready is true no session is active and nothing starts. This is how
            // readCardStop halts the chain of autoReadCard calls made from the failure paths.
            if (ready) return
            // Zeroing status and retryCount gives each new card fresh budgets for socket attempts
            // and scan resends. openSocket(false) then runs the card search again.
            status = 0
            dn = ""
            pendingCmd = ""
            uuid = ""
            retryCount = 0
            openSocket(false)
        } catch (e: Exception) {
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "未知异常" + StatusCode.UNKONW_ERROR.code
            )
            autoReadCard()
        }
    }



    /**
     * Reads stages 3 to 6 in order and stores each reply in sector3Data, sector4Data, sector5Data
     * or fingerprintData before calling decodeSector for that stage. Unlike stages 0–2, a missing
     * reply here is reported as a failure and restarts from autoReadCard instead of resuming.
     */
    fun readLocalStages() {
        for (stage in 3..6) {
            LogUtils.i("readcard", "当前解码进度=========================== readUsbData: $stage ======= readData: $decoding ====================" )
            if (!decoding) break
            // Stages 5 and 6 first call readOtherMsg, the same call openSocket uses to clear
            // serial data before a search.
            if (stage > 4)SerialPortManager.readOtherMsg()
            val cmd = LocalCmd.CMD_USB_READ[stage]
            val stageData: ByteArray = ReadCardUtils.localCmdSerialPort(0, stage, cmd) ?: run {
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "本地通信异常" + StatusCode.LOCAL_DATA_ERROR.code)
                autoReadCard()
                return
            }
            when (stage) {
                3 -> {
                    sector3Data = stageData
                    decodeSector(3)
                }
                4 -> {
                    sector4Data = stageData
                    decodeSector(4)
                }
                5 -> {
                    sector5Data = stageData
                    decodeSector(5)
                }
                6 -> {
                    fingerprintData = stageData
                    decodeSector(6)
                }
            }
        }
    }

    /**
     * Sends the stage-0 command and takes 32 bytes from offset 2 of the reply as dn, so a reply
     * shorter than 34 bytes throws and retries through the catch. dn becomes 64 hex characters.
     * The whole reply is wrapped by ReadCardUtils.socketCmd(0, …) into pendingCmd before
     * decodeViaServer.
     */
    override fun firstLocalData() {
        try {
            val firstCmd = LocalCmd.CMD_USB_READ[0]
            val dataLocal: ByteArray = ReadCardUtils.localCmdSerialPort(0, 0, firstCmd) ?: run {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }

            // 校验 DN 是否有效
            val dnData = ByteArray(32)
            System.arraycopy(dataLocal, 2, dnData, 0, 32)

            // An all-zero dn is rejected and retried on a new socket, the same as a missing reply.
            if (BytesUtils.isByteArrayAllZero(dnData)) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                openSocket(true)
                return
            }

            dn = CodeUtil.bytesToHexString(dnData)
            pendingCmd = ReadCardUtils.socketCmd(0, dataLocal)!!
            LogUtils.i("readcard", "-------------------------socketDnCmd$pendingCmd")

            decodeViaServer()
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            openSocket(true)
        }
    }

    /**
     * 开启socket
     *
     * @param resume
     */
    override fun openSocket(resume: Boolean) {
        // A resume of false starts a fresh card, with a search and a new startTime. A resume of
        // true, used by every retry, skips straight to the cache check and socket open. Any
        // unfinished earlier task is cancelled and the socket closed before a new task is
        // submitted.
        if (autoReadTask != null && autoReadTask?.isDone==false) {
            autoReadTask?.cancel(true)
        }
        SocketManager.SocketClose()
        // With the port flagged closed, nothing is submitted, so the retry chain stops here.
        if (!Constant.OPEN_SERIALPORT) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "串口异常，读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
            return
        }
        if (!resume) {
            // startTime is kept across resumes, so distime covers all retries for one card. A
            // successful ID-card search sets it again.
            startTime = SystemClock.elapsedRealtime()
        }
        autoReadTask = executor.submit(Runnable {
            // The task checks ready and the upgrade flag again when it actually runs, since either
            // can change after submission.
            if (ready || AutoGradeMannger.init().isUpgradeing) return@Runnable
            try {
                if (!resume) {
                    // 清除串口数据
                    SerialPortManager.readOtherMsg()

                    try {
                        // 发送寻卡指令
                        sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        SerialPortManager.writeMsg(LocalCmd.CMD_OpenAutoScan)
                        LogUtils.i("readcard", "发送寻卡指令")
                        // The scan command is resent after each empty read. retryCount starts at
                        // 0, so up to six resends happen, which makes at most seven reads, before
                        // the device is reported as failing.
                        var readMsg = SerialPortManager.readMsg(60)
                        while (readMsg == null) {
                            if (retryCount > 5) {
                                sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "串口异常，请检查设备" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
                                autoReadCard()
                                return@Runnable
                            } else {
                                retryCount++
                                SerialPortManager.writeMsg(LocalCmd.CMD_OpenAutoScan)
                                readMsg = SerialPortManager.readMsg(60)
                            }
                        }
                        // Four or more resends before a reply are reported as the device having
                        // finished initialising.
                        if (retryCount > 3) {
                            sendReadCardMsg(StatusCode.READCARD_READING.code, "设备初始化完成")
                        }
                        retryCount = 0
                        // Only the first two bytes are compared with CMD_AutoScan_OK, and any
                        // other reply restarts the cycle.
                        if (readMsg[0] != LocalCmd.CMD_AutoScan_OK[0] || readMsg[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                            autoReadCard()
                            return@Runnable
                        }
                        LogUtils.i("readcard", "寻卡中")
                        var findCardData = SerialPortManager.readFindCardMsg(60)
                        // The card wait has no retry limit. It ends only on a card, on ready,
                        // or when Constant.OPEN_SERIALPORT is cleared (readCardStop does this).
                        while (findCardData == null) {
                            if (ready) {
                                return@Runnable
                            }
                            if (Constant.OPEN_SERIALPORT) {
                                SystemClock.sleep(50)
                                findCardData = SerialPortManager.readFindCardMsg(60)
                            } else {
                                sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.USB_NODEVICE_CODE.code)
                                autoReadCard()
                                return@Runnable
                            }
                        }
                        // uuid and icCode are cleared here so that no value from the previous card
                        // remains.
                        uuid = ""
                        icCode = -1
                        // Byte 1 of the search reply picks the path. When it differs from
                        // CMD_AutoScan_ID_OK[1], the card is probed by each enabled type and
                        // finished without a socket. When it matches, the dn-based server decode
                        // follows.
                        if (findCardData[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                            sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            if (ready) {
                                return@Runnable
                            }
                            // Each probe runs only while icCode is still -1, so the first match
                            // wins, in the order LCT, SB, M1, then the generic fallback.
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)
                                && icCode == -1
                            ) {
                                SerialPortManager.writeMsg(LocalCmd.GreenCityPass)
                                readMsg = SerialPortManager.readMsg(60)
                                if (readMsg != null && readMsg.size > 20) {
                                    if (readMsg[0] == 0x15.toByte() && readMsg[1] == 0x00.toByte()) {
                                        val dataStr = CodeUtil.bytesToHexString(readMsg)
                                        // Hex characters 24–40 are reply bytes 12–19. Characters
                                        // 4–8 of that uuid choose the LCT code, and an unmatched
                                        // value leaves icCode at -1 for the next probe.
                                        uuid = dataStr.subSequence(24, 40).toString()
                                        when {
                                            uuid.subSequence(4, 8) == "6604" -> icCode= StatusCode.CARD_LCT_STUDENT.code
                                            uuid.subSequence(4, 8) == "6605" -> icCode= StatusCode.CARD_LCT_OLD.code
                                            uuid.subSequence(4, 8).startsWith("66") -> icCode= StatusCode.CARD_LCT_NORMAL.code
                                        }
                                    }
                                }
                            }
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)
                                && icCode == -1
                            ) {
                                SerialPortManager.writeMsg(LocalCmd.SocialCardId)
                                readMsg = SerialPortManager.readMsg(60)
                                if (readMsg != null && readMsg[0] == 0x14.toByte() && readMsg[1] == 0x00.toByte()) {
                                    icCode= StatusCode.CARD_SB.code
                                    val dataStr = CodeUtil.bytesToHexString(readMsg)
                                    // Hex characters 16–42 are the 13 reply bytes starting at byte
                                    // 8.
                                    uuid = dataStr.subSequence(16, 42).toString()
                                }
                            }
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_M1)
                                && icCode == -1
                            ) {
                                SerialPortManager.writeMsg(LocalCmd.M1CardNo)
                                readMsg = SerialPortManager.readMsg(60)
                                if (readMsg != null && readMsg[0] != 0x00.toByte() && readMsg[1] != 0x00.toByte()) {
                                    icCode= StatusCode.CARD_M1.code
                                    var dataStr = CodeUtil.bytesToHexString(findCardData)
                                    // The M1 uuid joins the first 8 bytes of the search reply and
                                    // the first 8 bytes of the card-number reply, separated by a
                                    // comma.
                                    uuid = dataStr.subSequence(0, 16).toString()
                                    dataStr = CodeUtil.bytesToHexString(readMsg)
                                    uuid = "$uuid,${dataStr.subSequence(0, 16)}"
                                }
                            }
                            if (icCode == -1) {
                                icCode= StatusCode.CARD_IC.code
                                val dataStr = CodeUtil.bytesToHexString(findCardData)
                                // The fallback reads a byte count from byte 2 of the search reply
                                // and takes that many bytes starting at byte 3. For example, a
                                // count of 4 gives hex characters 6–14. A count past the end of
                                // the reply throws and is reported by the catch below.
                                val length = CodeUtil.hexToDec(dataStr.subSequence(4, 6).toString())
                                uuid = dataStr.subSequence(6, 6 + (2 * length)).toString()
                            }
                            // Cards on this path end here. After a 50 ms pause the search restarts
                            // for the next card whether or not a uuid was found.
                            if (icCode != -1 && uuid.isNotEmpty()) {
                                voice()
                                sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                mainHandler.sendEmptyMessage(1004)
                            }
                            SystemClock.sleep(50)
                            autoReadCard()
                            return@Runnable
                        } else {
                            val dataStr = CodeUtil.bytesToHexString(findCardData)
                            // Hex characters 6–22 are bytes 3–10 of the search reply.
                            uuid = dataStr.substring(6, 22)
                            //身份证寻卡成功
                            LogUtils.i("readcard", "寻卡成功")
                            sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            startTime = SystemClock.elapsedRealtime()
                            // When hex characters 22–26 equal 4040, bytes 14–45 (hex 28–92, 64
                            // characters) become dn and pendingCmd is built with socketCmd(-1, …).
                            // Otherwise dn stays as autoReadCard left it.
                            val cardFlag = dataStr.substring(22, 26)
                            if (cardFlag == "4040") {
                                dn = dataStr.substring(28, 92)
                                val dnData = CodeUtil.hexStringToByte(dn)
                                pendingCmd = ReadCardUtils.socketCmd(-1, dnData)!!
                                LogUtils.i("readcard", "dnData$dn")
                                LogUtils.i("readcard", "dnData$pendingCmd")
                            }
                        }
                    } catch (e: Exception) {
                        sendReadCardMsg(StatusCode.READCARD_FAILE.code, "未识别卡类型，解码失败" + e.toString())
                        autoReadCard()
                        return@Runnable
                    }

                    LogUtils.i("readcard", "寻卡成功")
                    sendReadCardMsg(StatusCode.READCARD_START.code, "读卡中...")
                }

                // 命中本地缓存的同一张卡时直接返回
                if (Constant.isOpenLocalCache) {
                    if (cardData?.uuid== uuid) {
                        cardData?.distime= SystemClock.elapsedRealtime() -  startTime
                        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "解码完成")
                        mainHandler.sendEmptyMessage(1001)
                        voice()
                        autoReadCard()
                        return@Runnable
                    }
                }
                cardData = null
                // status counts socket attempts for one card. autoReadCard sets it to 0 and each
                // pass adds 1, so the fifth call, with status at 4, fails. At most four sockets
                // are opened per card.
                if (status > 3) {
                    LogUtils.e("readcard", "任务失败")
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                    autoReadCard()
                    return@Runnable
                }
                status++
                LogUtils.e("readcard", "socket开启")
                SocketManager.SocketOpen(this@ReadCardSerialPort)
            } catch (e: Exception) {
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常" + e.message)
                autoReadCard()
            }
        })
    }

    @Throws(IOException::class)
    fun readCardDestory() {
        // Clearing the flag first makes readCardStop skip the close-scan write and the drain
        // before the USB port is closed.
        Constant.OPEN_SERIALPORT = false
        readCardStop()
        SerialPortManager.closeUsb()
    }

    override fun readCardInitSerialPort(
        context: Context,
        appid: String,
        device: File,
        baudRate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The server address is stored only when both values are given. Otherwise the values
        // already in Constant and SpManager are left unchanged.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }

        Constant.SNH =appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = appid
        SerialPortManager.initSerialPort(context, device, baudRate,0, initListener)
    }


    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        // ready being true means idle. A call made while reading is ignored, and the listener is
        // replaced only when a new session starts.
        if (!ready) return
        listener=readCardListener
        manualMode = false
        ready = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile,context)
        serialPortOpenReadCard()
    }

    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        // The close-scan command and drain go out only while the port is flagged open, because the
        // flag is cleared right after.
        if(Constant.OPEN_SERIALPORT){
            SerialPortManager.writeMsg(LocalCmd.CMD_CloseAutoScan)
            SerialPortManager.readOtherMsg()
        }
        // After this, serialPortOpenReadCard reports a serial error until Constant.OPEN_SERIALPORT
        // is set true again, which this class never does.
        Constant.OPEN_SERIALPORT=false
        decoding = false
        cardData =null
        // Setting ready to true makes autoReadCard, a submitted task as it starts, and the
        // card-wait loop all return early.
        ready = true
        if (autoReadTask != null && autoReadTask?.isDone==false) {
            autoReadTask?.cancel(true)
        }
        SocketManager.SocketClose()
        sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡关闭成功")
        // Cleared on the main thread after the status above, so the listener still gets it
        mainHandler.post { if (ready) listener = null }
    }

    override fun serialPortError() {
        // The failure is reported before stopping, so it reaches the listener like the stop status
        // does.
        sendReadCardMsg(StatusCode.READCARD_FAILE.code, "串口异常,读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
        readCardStop()
    }

    override fun serialPortOpenReadCard() {
        // Does nothing unless readCardStart has begun a session, which means ready is false and a
        // listener is set.
        if(ready)return
        if(listener==null)return
        if(AutoGradeMannger.init().isUpgradeing){
            sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        LogUtils.i("readcard", "开启读卡")
        if(Constant.OPEN_SERIALPORT){
            // Auto-scan is closed and pending bytes are drained before autoReadCard opens a fresh
            // search.
            SerialPortManager.writeMsg(LocalCmd.CMD_CloseAutoScan)
            SerialPortManager.readOtherMsg()
            sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡开启中")
            autoReadCard()
        }else{
            sendReadCardMsg(StatusCode.SERIALPORT_DATA_ERROR.code, "串口异常")
        }
    }

    override fun voice() {
        // The parent's voice runs first, and the reader gets its own voice command only when
        // Constant.OPEN_VOICE is set.
        super.voice()
        if (Constant.OPEN_VOICE) {
            SerialPortManager.writeMsg(LocalCmd.cmd_voice)
        }
    }
}
