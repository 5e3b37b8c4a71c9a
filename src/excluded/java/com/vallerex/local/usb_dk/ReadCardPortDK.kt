/*
 * Drives a card-reading cycle over a serial port. A serial data receiver sorts incoming frames
 * into IC-card UIDs, transit (LCT) cards and ID-card frames. ID cards are decoded by relaying
 * APDUs between the card and a server socket: firstLocalData builds the DN command for
 * decodeViaServer, SecondData hands the server's reply to sendLocalCheck, and sendLocalCheck
 * starts readDataSectors. A read begins at readCardStart; autoReadCard resets per-read state and
 * openSocket installs the receiver. Most failure paths call openSocket(true), which clears
 * decoding, closes the socket and cancels future3 before resubmitting. While ready is true, the
 * receiver drops frames and autoReadCard does nothing.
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
import java.io.File
import unnamed.FindIdCardTask
import unnamed.SerialPortManager

class ReadCardPortDK: ReadCardParent() {
    /**
     * The same SerialPortManager object that DKPortApdu sends APDUs through, so closing it here
     * also closes the channel DKPortApdu uses.
     */
    @JvmField
    val serialManager: SerialPortManager
    /**
     * A pre-supplied DN that firstLocalData uses only when it is exactly 32 bytes; otherwise the
     * DN is read from the card. It starts empty, so the card path is taken until something assigns
     * 32 bytes.
     */
    @JvmField
    var dnData: ByteArray

    init {
        // Written on construction, so the global reader type reflects whichever reader was created
        // last.
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT_DK
        this.serialManager = DKPortApdu.instance.serialManager
        this.dnData = byteArrayOf()
    }

    /**
     * Handles the server's first reply. The APDU inside it runs on the card, the first 8 bytes of
     * that answer and of an internal-authentication answer go back to the server, and the server's
     * "BBB2" reply goes to sendLocalCheck.
     */
    override fun SecondData(repData: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val data = repData?.data
            // The payload skips a 3-byte header and 1 trailing byte, so a 20-byte reply yields the
            // 16 bytes at indices 3..18. A null repData or a reply under 4 bytes throws, and the
            // catch treats it as a decode error and retries.
            val serverApdu = ByteArray(data!!.size - 4)
            System.arraycopy(data, 3, serverApdu, 0, serverApdu.size)

            val rApdu = DKPortApdu.instance.sendAPDUWithReturn(serverApdu).second

            if (rApdu == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                openSocket(true)
                return
            }

            // copyOfRange throws if the card answered with fewer than 8 bytes; the catch then
            // retries through openSocket(true).
            val findDataCopy = rApdu.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: ${findDataCopy.size}")

            val rApdu2 = DKPortApdu.instance.sendAPDUWithReturn(NFcCmd.CMD_InternalAuthentic).second

            if (rApdu2 == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                openSocket(true)
                return
            }

            val inCheckDataCopy = rApdu2.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: ${inCheckDataCopy.size}")

            // The payload is the 2-byte prefix plus both 8-byte slices, 18 bytes in all.
            val cmd = ReadCardUtils.socketCmd(1, byteArrayOf(0x06, 0x02)+findDataCopy+inCheckDataCopy)


            SocketManager.SocketWriteMsg(cmd!!)
            val reply =SocketManager.socketReadMsg("BBB2")
            if(reply ==null){
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "服务器解码失败2，重试中"
                )
                openSocket(true)
                return
            }
            if (!reply.success) {
                // Token-expiry, busy and timeout replies count as transient and are retried via
                // openSocket(true); any other failure ends this read.
                if(!isTokenExpired(reply.msg) && !isBusy(reply.msg) && !isOutTime(reply.msg)){
                    SocketManager.SocketClose()
                    sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败，${reply.msg}"
                    )
                    //继续尝试读卡
                    if(!singleReadCard){
                        autoReadCard()
                    }else{
                        ready = true
                    }
                }else{
                    openSocket(true)
                }
                return
            }
            sendLocalCheck(reply)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }

    }

    /**
     * 服务器数据解码 发送二次校验
     */
    fun sendLocalCheck(repData: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val data = repData?.data
            // Same framing as in SecondData: bytes from index 3 up to, but not including, the last
            // byte.
            val idCardSysCmd = ByteArray(data!!.size - 4)
            System.arraycopy(data, 3, idCardSysCmd, 0, idCardSysCmd.size)

            if (DKPortApdu.instance.sendAPDUWithReturn(idCardSysCmd).second == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查2失败，重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                openSocket(true)
                return
            }
            // decoding must be true before readDataSectors runs, because its loops stop as soon as
            // it is false.
            decoding = true
            readDataSectors()
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }

    }

    /**
     * Begins a fresh read by clearing per-read state and reopening with showMsg false, so the
     * serial receiver is installed again. It returns at once while ready is true, which is how
     * readCardStop and a finished single read stop the cycle.
     */
    override fun autoReadCard() {
        LogUtils.i("readcard", "开启任务")
        try {
            if (ready) return
            pendingCmd = ""
            countDn = 0
            retryCount = 0
            dn = ""
            openSocket(false)
        }catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "未知异常"+StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "寻卡未知异常"  + e.message)
            // On an exception it reports failure and calls itself to start over.
            autoReadCard()
        }
    }
    /**
     * Obtains the 32-byte DN, either from dnData or by sending CMD_SectorDN and then CMD_READ_DN
     * to the card. It stores the DN's hex form in dn, wraps the bytes into pendingCmd with
     * socketCmd(-1, ...) and passes on to decodeViaServer.
     */
    override fun firstLocalData() {
        // =============================
        // （一）计算DN码 + 服务器校验接收
        // =============================
        try {
            if (this.dnData.isEmpty() || this.dnData.size != 32) {
                val result = DKPortApdu.instance.sendAPDUWithReturn(NFcCmd.CMD_SectorDN).second
                if (result == null) {
                    sendReadCardMsg(
                        StatusCode.READCARD_READING.code,
                        "dn码失败，重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                    )
                    openSocket(true)
                    return
                }
                val rApduDN = DKPortApdu.instance.sendAPDUWithReturn(NFcCmd.CMD_READ_DN)
                // A reply that is missing or not exactly 32 bytes is treated as a failed read and
                // retried.
                if(rApduDN.second == null || rApduDN.second!!.size != 32) {
                    sendReadCardMsg(
                        StatusCode.READCARD_READING.code,
                        "dn码失败，重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                    )
                    openSocket(true)
                    return
                }
                // An all-zero DN also counts as a failed read; the early return inside the if
                // branch skips the assignment to dn.
                dn = if (BytesUtils.isByteArrayAllZero(rApduDN.second!!)) {
                    sendReadCardMsg(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    openSocket(true)
                    return
                } else {
                    BytesUtils.bytesToHexString(rApduDN.second!!)
                }
                LogUtils.i("readcard", "获取DN成功：$dn")

                pendingCmd = ReadCardUtils.socketCmd(-1, rApduDN.second!!)
            } else {
                dn = BytesUtils.bytesToHexString(this.dnData)
                LogUtils.i("readcard", "获取DN成功：$dn")
                pendingCmd = ReadCardUtils.socketCmd(-1, this.dnData)
            }
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            decodeViaServer()
        }catch (e:Exception){
            sendReadCardMsg(
                StatusCode.READCARD_READING.code,
                "服务器解码失败:1，重试中"
            )
            openSocket(true)
        }
    }


    /**
     * For sectors 3 through 6, runs the command list CMD_READ_DATA[sector - 3] on the card and
     * joins the responses. It stores the result in sector3Data, sector4Data, sector5Data or
     * fingerprintData and then calls decodeSector with the sector number.
     */
    fun readDataSectors() {
        // =============================
        // （四）连续读取数据扇区
        // =============================
        for (sector in 3..6) {
            // decoding can be cleared by openSocket or readCardStop on another thread, so it is
            // checked before each sector and before each command.
            if (!decoding) break
            LogUtils.i("readcard", "当前解码进度=========================== readUsbData: $sector ======= readData: $decoding ====================")
            val sectorCmds  = NFcCmd.CMD_READ_DATA[sector - 3]
            var sectorData: ByteArray? = null
            var index = 0
            for (cmd  in sectorCmds) {
                if(!decoding) {
                    break
                }
                val result = DKPortApdu.instance.sendAPDUWithReturn(cmd).second
                if (result == null) {
                    sendReadCardMsg(
                        StatusCode.READCARD_READING.code,
                        "本地通讯失败,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                    )
                    openSocket(true)
                    return
                } else if (index != 0) {

                    // The first command's response is discarded, the second starts the buffer and
                    // later ones are appended. With commands returning r0, r1 and r2 the sector
                    // holds r1+r2; a one-command list leaves sectorData null.
                    when (index) {
                        1 -> {
                            sectorData = result
                        }

                        else -> {
                            if (sectorData != null) {
                                sectorData += result
                            }
                        }
                    }
                }
                index++
            }
            // A stop or retry part-way through leaves the sector unfinished: store none of it.
            if (!decoding) break

            when (sector) {
                3 -> {
                    sector3Data = sectorData
                    decodeSector(3)
                }

                4 -> {
                    sector4Data = sectorData
                    decodeSector(4)
                }

                5 -> {
                    sector5Data = sectorData
                    decodeSector(5)
                }

                6 -> {
                    fingerprintData = sectorData
                    decodeSector(6)
                }
            }
        }
    }

    /**
     * Cancels any read in progress and starts a new search. decoding is cleared first so a running
     * readDataSectors loop stops, then the socket is closed and future3 is cancelled. With showMsg
     * false it records start_time, reports FIND_CARD_START and installs the frame receiver. With
     * showMsg true it resubmits FindIdCardTask with no frame and leaves the receiver as it is.
     */
    override fun openSocket(showMsg:Boolean) {
        decoding = false
        SocketManager.SocketClose()
        if (future3 != null && !future3!!.isDone) future3!!.cancel(true)
        // Without an open port nothing is scheduled, and the cycle stops here until it is started
        // again.
        if (!serialManager.isOpen()) {
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "串口开启异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        // No new search is started while reading is stopped or an upgrade is in progress.
        if (ready || AutoGradeMannger.init().isUpgradeing) return

        fun start() {
            future3 = executor.submit(
                FindIdCardTask(this@ReadCardPortDK, null)
            )
        }

        if(!showMsg) {
            start_time = SystemClock.elapsedRealtime() // 记录开始时间
            StatusCode.FIND_CARD_START.let { sendReadCardMsg(it.code, it.msg) }
            serialManager.setDataReceiver(object : SerialPortManager.DataReceiver {
                override fun OnReceiverData(s: String?, data: ByteArray?) {
                    // Frames that arrive after a stop are ignored.
                    if (ready) return
                    LogUtils.i(TAG, "串口读取到数据: ${BytesUtils.bytesToHexString(data)}")
                    // Empty frames and one specific 3-byte frame are dropped without any reply.
                    if (data == null || data.isEmpty()) return
                    // 处理非法数据

                    if (data.size == 3 && BytesUtils.bytesToHexString(data) == "AA01EA") return

                    // An 8-byte frame with 0xAA first and 0x01 in bytes 2 and 3 carries a 4-byte
                    // UID in bytes 4..7. It completes a read directly, and autoReadCard then
                    // begins the next one.
                    if (data.size == 8 && data[0] == 0xAA.toByte() && data[2] == 0x01.toByte() && data[3] == 0x01.toByte()) {
                        // 如果读取到的是UUID，则进行处理
                        val uuidData = data.copyOfRange(4, 8)
                        StatusCode.FIND_CARD_SUCCESS.let { sendReadCardMsg(it.code, it.msg) }
                        icCode = StatusCode.CARD_IC.code
                        uuid = BytesUtils.bytesToHexString(uuidData)

                        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                        mainHandler.sendEmptyMessage(1004)
                        voice()
                        autoReadCard()
                        return
                    }

                    // Frames longer than 4 bytes with 0xAA, 0x01 and a type byte of 0x03 or 0x04
                    // take the LCT path. When that scan type is disabled the frame is dropped and
                    // the receiver stays attached.
                    if (data.size > 4 && data[0] == 0xAA.toByte() && data[2] == 0x01.toByte()) {
                        if (data[3] == 0x04.toByte() || data[3] == 0x03.toByte()) {
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                                // Detached like the ID-card frame below; the task's autoReadCard
                                // attaches it again.
                                serialManager.setDataReceiver(null)
                                // The card read runs on the executor, not in the serial callback.
                                // The finally always calls autoReadCard, which reinstalls the
                                // receiver unless reading has been stopped.
                                future3 = executor.submit(Runnable {
                                    try {
                                        icCode = -1
                                        StatusCode.FIND_CARD_SUCCESS.let {
                                            sendReadCardMsg(
                                                it.code,
                                                it.msg
                                            )
                                        }
                                        val byCmd = byteArrayOf(
                                            0x00.toByte(),
                                            0xB0.toByte(),
                                            0x85.toByte(),
                                            0x00,
                                            0x00
                                        )
                                        val bResponse = DKPortApdu.instance.sendAPDUWithReturn(
                                            byCmd
                                        )

                                        // At least 20 bytes are required; bytes 8..15 become the
                                        // 16-character hex uuid.
                                        if ((bResponse.second == null) || bResponse.second!!.size < 20) {
                                            StatusCode.READCARD_FAILE.let {
                                                sendReadCardMsg(
                                                    it.code,
                                                    it.msg
                                                )
                                            }
                                            return@Runnable
                                        }

                                        uuid = BytesUtils.bytesToHexString(bResponse.second!!.copyOfRange(8, 16))

                                        // Hex characters 4..7 of uuid, which are response bytes 10
                                        // and 11, select the card class. "6604" and "6605" are
                                        // checked before the general "66" prefix, so those two
                                        // keep their specific codes.
                                        val lctType = uuid.subSequence(4, 8).toString()
                                        if (lctType == "6604") {
                                            icCode = StatusCode.CARD_LCT_STUDENT.code
                                        } else if (lctType == "6605") {
                                            icCode = StatusCode.CARD_LCT_OLD.code
                                        } else if (lctType.startsWith("66")) {
                                            icCode = StatusCode.CARD_LCT_NORMAL.code
                                        }

                                        // A type without the 66 prefix leaves icCode at -1, so no
                                        // success is reported and the finally simply restarts the
                                        // cycle.
                                        if (icCode != -1 && uuid.isNotEmpty()) {

                                            sendReadCardMsg(
                                                StatusCode.READCARD_SUCCESS.code,
                                                "其他类型卡类型，解码完成"
                                            )
                                            mainHandler.sendEmptyMessage(1004)
                                            voice()
                                        }
                                    } catch (e: Exception) {
                                        sendReadCardMsg(StatusCode.READCARD_FAILE.code, "异常" + e.message)
                                        LogUtils.e("readcard", "未知异常" + e.message)
                                    } finally {
                                        autoReadCard()
                                    }
                                })
                            }
                            return
                        }
                    }

                    // A frame of at least 43 bytes starting 0xAA 0x29 0x1F is an ID-card frame.
                    // The receiver is detached so that later frames cannot submit a second task
                    // while FindIdCardTask works on this one.
                    if (data.size >= 43 && data[0] == 0xAA.toByte() && data[1] == 0x29.toByte() && data[2] == 0x1F.toByte()) {
                        StatusCode.FIND_CARD_SUCCESS.let { sendReadCardMsg(it.code, it.msg) }
                        serialManager.setDataReceiver(null)
                        future3 = executor.submit(
                            FindIdCardTask(
                                this@ReadCardPortDK,
                                data
                            )
                        )
                    }
                }
            })
            }else{
            start()
            }
        }

    /**
     * Full teardown. Unlike readCardStop, it neither sets ready nor sends a message, and it also
     * clears OPEN_SERIALPORT.
     */
    fun readCardDestory() {
        listener = null
        cardData = null
        decoding = false
        SocketManager.SocketClose()
        Constant.OPEN_SERIALPORT = false
        if(future3!=null && !future3!!.isDone) future3!!.cancel(true)
        serialManager.close()
    }

    /**
     * The server address is stored only when both ip and port are given; otherwise the saved
     * values stay. The saved token is cleared, and the outcome of opening the port is reported as
     * ININ_OK or ININ_FAILE.
     */
    override fun readCardInitSerialPort(
        context: Context,
        appid: String,
        device: File,
        baudRate: Int,
        ip: String,
        port: Int,
        initListener: InitListener

    ) {
        if(ip.isNotEmpty() && port !=0){
            Constant.SOCKETIP  = ip
            Constant.PORT= port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = appid
        if (serialManager.open(device.absolutePath, baudRate.toString())) {
            initListener.onResponse(StatusCode.ININ_OK.code)
        } else {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     * Synchronized together with the ready check, so among concurrent calls only the first to find
     * ready true starts reading. A call made while reading is already running returns without
     * effect.
     */
    @Synchronized
    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        if(!ready) return
        ready = false
        singleReadCard = false
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        if (listener != null){
            sendReadCardMsg(StatusCode.READCARD_READING.code, "开启读卡")
            retryCount = 0
            autoReadCard()
        }

    }

    /**
     * ready is set before the socket is closed and the task cancelled, so the receiver and
     * autoReadCard stay idle. The closing message is sent before listener is cleared.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        decoding = false
        cardData = null
        ready = true
        SocketManager.SocketClose()
        if (future3 != null && !future3!!.isDone) future3!!.cancel(true)
        sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡关闭成功")
        listener = null
        serialManager.close()
    }

    /**
     * In single-read mode a final success or failure marks the reader ready, which makes the next
     * autoReadCard call and the serial receiver do nothing.
     */
    public override fun sendReadCardMsg(code: Int, string: String) {
        super.sendReadCardMsg(code, string)
        if (StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) {
            if (singleReadCard) {
                ready = true
            }
        }
    }


    override fun voice() {
        super.voice()
        if(Constant.OPEN_VOICE) {
        }
    }
}
