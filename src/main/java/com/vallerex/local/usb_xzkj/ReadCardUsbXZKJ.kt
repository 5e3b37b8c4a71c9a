/*
 * Drives a card read on a USB HID reader that needs a server exchange before the card's data
 * blocks can be read. A read starts in readCardStart (continuous) or readCardOnceStart (single,
 * manualMode), passes through restartReadCard and autoReadCard to openSocket, which polls the
 * reader for an 8-byte UID on an executor thread and then hands this object to
 * SocketManager.SocketOpen. firstLocalData, SecondData and checkInternalAuthResult are the later
 * steps: they alternate local USB commands with socket messages, and readUsbBlocks then reads
 * blocks 3 to 6. The shared flags ready, manualMode and decoding, plus the status counter,
 * coordinate these threads. Most failures retry through openSocket(true), restart through
 * autoReadCard in continuous mode, or set ready in single mode.
 */
package com.vallerex.local.usb_xzkj

import android.content.Context
import android.os.SystemClock

import com.vallerex.autograde.AutoGradeMannger
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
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

class ReadCardUsbXZKJ : ReadCardParent(){

    init {
        // Construction sets the global reader type, so creating this object switches that global
        // to USB_XZKJ.
        Constant.READCARD_TYPE = ReadCardType.USB_XZKJ
    }

    /**
     * Does nothing while idle or stopped (ready true) or when no listener is set; otherwise the
     * cycle is restarted from card search.
     */
    override fun usbOpenReadCard() {
        if (ready) return
        if (null == listener) return
        restartReadCard()
    }

    /**
     * 处理第二次socket返回的数据
     * @param data RepSocketData?
     */
    override fun SecondData(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            // The server payload loses its first three bytes and its last byte; a 21-byte payload
            // yields bytes 3 to 19, 17 bytes. A payload shorter than 4 bytes, or a null one,
            // throws and falls into the catch, which retries.
            val newCmd = data!!.data!!.copyOfRange(3, data.data!!.size - 1)
            val localData = ReadCardUtils.localCmdUsbXZKJ(0, 1, LocalCmdXZKJ.CMD_APDU + newCmd)
            if (null == localData) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                openSocket(true)
                return
            }

            // Only the first 8 bytes of each local reply are sent on, so a reply shorter than 8
            // bytes throws and ends in a retry.
            val findDataCopy = localData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: ${findDataCopy.size}")

            val internalAuthData =
                ReadCardUtils.localCmdUsbXZKJ(0, 1, LocalCmdXZKJ.CMD_APDU + LocalCmdXZKJ.CMD_InternalAuthentic_APDU)
            if (null == internalAuthData) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                openSocket(true)
                return
            }

            val inCheckDataCopy = internalAuthData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: ${inCheckDataCopy.size}")
            // 第二次socket接口
            val socketCmd = ReadCardUtils.socketCmd(1, byteArrayOf(0, 0) + findDataCopy + inCheckDataCopy)

            // A null command is turned into an exception so that it takes the same retry path as
            // the catch below.
            if (null == socketCmd) throw NullPointerException()
            SocketManager.SocketWriteMsg(socketCmd)

            //第二次接收socket认证数据
            val reply = SocketManager.socketReadMsg("")
            if (null == reply) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "");openSocket(true)
                return
            }
            // 判断socket返回结果
            if (!reply.success) {
                // Token expiry, busy and timeout replies are retried through openSocket(true),
                // which counts against the status limit there; any other server error ends this
                // read with the server's message.
                if (isTokenExpired(reply.msg) || isBusy(reply.msg) || isOutTime(reply.msg)) {
                    openSocket(true)
                } else { // 失败返回失败信息
                    SocketManager.SocketClose()
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, "" + reply.msg)
                    // In continuous mode a failed read starts a fresh card search; in single mode
                    // the reader goes idle.
                    if (!manualMode) autoReadCard() else ready = true
                }
                return
            }
            // 继续发送向本地发起内部鉴权2
            checkInternalAuthResult(reply)
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "");openSocket(true)
        }
    }
    /** 本地验证第二次鉴权数据 */
    fun checkInternalAuthResult(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val newCmd =
                data!!.data!!.copyOfRange(3, data.data!!.size - 1)
            // The step number passed here is 2, after 0 in firstLocalData and 1 in SecondData.
            val localData = ReadCardUtils.localCmdUsbXZKJ(0, 2, LocalCmdXZKJ.CMD_APDU + newCmd)
            if (null == localData) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信校验2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                openSocket(true)
                return
            }
            // decoding must be set before readUsbBlocks, which stops as soon as the flag is false.
            decoding = true
            readUsbBlocks()
        } catch (e: Exception) {
            LogUtils.e("readcard", "");sendReadCardMsg(StatusCode.READCARD_READING.code, "");openSocket(
                true
            )
        }
    }

    /** 自动读卡 */
    override fun autoReadCard() {
        LogUtils.i("readcard", "");
        try {
            // A stop or a finished single read leaves ready true, so no new cycle starts.
            if (ready) return
            pendingCmd = ""
            status = 0
            retryCount = 0
            dn = ""
            uuid = ""
            // retryCount, pendingCmd, dn, uuid and status are cleared so the next card starts with
            // a full set of socket attempts and no leftover identifiers.
            openSocket(false)
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "" + e.message)
            // A failure here calls autoReadCard again directly, with no delay between attempts.
            autoReadCard()
        }
    }


    /**
     * 重新开始读卡
     */
    fun restartReadCard() {
        if (listener == null) return
        sendReadCardMsg(StatusCode.READCARD_READING.code, "")
        // Unlike openSocket retries, this path also sends a reading status to the listener before
        // searching.
        retryCount = 0
        autoReadCard()
    }


    /**
     * 读取usb数据
     */
    fun readUsbBlocks() {
        // Block indexes 3 to 6 pick both the command from CMD_USB_READ and the step number; the
        // flag is checked before each block, so openSocket or readCardStop stops the loop between
        // blocks.
        for (i in 3..6) {
            LogUtils.i("readcard", "当前解码进度=========================== readUsbData: $i ======= readData: $decoding ====================")
            if (!decoding) break
            // 发本地 USB 指令读取数据块
            val readCmd: ByteArray = LocalCmdXZKJ.CMD_USB_READ[i]
            val localData = ReadCardUtils.localCmdUsbXZKJ(0, i, readCmd)
            if (null == localData) {
                sendReadCardMsg(
                    StatusCode.READCARD_FAILE.code,
                    "本地通信异常，读卡结束" + StatusCode.LOCAL_DATA_ERROR.code
                )
                // A read failure here ends this card rather than retrying through the server.
                if (!manualMode) autoReadCard() else ready = true
                return
            }
            when (i) {
                3 -> {
                    sector3Data = localData
                    decodeSector(3)
                }
                4 -> {
                    sector4Data = localData
                    decodeSector(4)
                }
                5 -> {
                    sector5Data = localData
                    decodeSector(5)
                }
                6 -> {
                    // Index 6 goes to fingerprintData rather than a sector field.
                    fingerprintData = localData
                    decodeSector(6)
                }
            }
        }
    }

    /**
     * 向本地查询鉴权数据
     */
    override fun firstLocalData() {
        try {

            // Step 0 must return exactly 32 bytes; any other length, or null, is retried through
            // openSocket(true).
            val localData = ReadCardUtils.localCmdUsbXZKJ(0, 0,LocalCmdXZKJ.CMD_USB_READ[0])
            //本地通信
            if (null == localData || localData.size != 32) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "" + StatusCode.LOCAL_DATA_ERROR.code
                )
                openSocket(true)
                return
            }
            //控制板内部返回数据都是0
            if (BytesUtils.isByteArrayAllZero(localData)) { sendReadCardMsg(StatusCode.READCARD_READING.code, "");openSocket(true);return }
            // dn keeps the 32 bytes as hex text, 64 characters, and the same bytes, behind two
            // zero bytes, form pendingCmd for decodeViaServer.
            dn = BytesUtils.bytesToHexString(localData)
            LogUtils.i("readcard", "" + dn)
            //封装到下一个socket
            pendingCmd = ReadCardUtils.socketCmd(0, byteArrayOf(0, 0) + localData)
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            decodeViaServer()
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_READING.code, "");openSocket(true)
        }
    }

    /** 开始读卡 */
    @Synchronized
    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        // Only an idle reader accepts a start; a call during an active read is ignored.
        if (!ready) return
        ready = false
        manualMode = false
        listener = readCardListener
        // The log-to-file setting is read again on every start.
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        this.restartReadCard()
    }

    @Synchronized
    override fun readCardOnceStart(context: Context, readCardListener: ReadCardListener) {
        LogUtils.i("readcard", "开启外部调用单次读卡");
        if (!ready) return
        ready = false
        manualMode = true
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        this.restartReadCard()
    }

    /** 寻卡后打开Socket连接 */
    override fun openSocket(retry: Boolean) {
        // Clearing decoding ends a running readUsbBlocks loop, and the old socket and task are
        // dropped before a new attempt begins.
        decoding = false
        // 关闭Socket连接
        SocketManager.SocketClose()
        if (null != autoReadTask && !autoReadTask!!.isDone) autoReadTask!!.cancel(true)
        if (!Constant.OPEN_USB) { sendReadCardMsg(StatusCode.READCARD_FAILE.code, "" + StatusCode.USB_NOINTERFACE_CODE.code);return }
        // A retry keeps the earlier start time; a fresh search also resets it once a card is
        // found, so distime measures from card detection.
        if (!retry) startTime=SystemClock.elapsedRealtime()
        autoReadTask = executor.submit {
            // If the reader was stopped or an upgrade is running, the task ends without sending
            // any message.
            if (!ready && !AutoGradeMannger.init().isUpgradeing) {
                try {
                    // Retries skip card search and reuse the uuid found by the first pass.
                    if (!retry) {
                        UsbHidDeviceXZKJ.getInstance().usbReadOtherMsg()
                        if (!manualMode) {
                            var code = StatusCode.FIND_CARD_START
                            sendReadCardMsg(code.code, code.msg)
                            // 距上次读卡完成不足1秒时先等待
                            if (SystemClock.elapsedRealtime() - readFinishTime < 1000) SystemClock.sleep(1000)
                            // The loop polls about every 500 ms and ends only on a new 8-byte UID,
                            // a stop (ready) or USB being closed.
                            while (true) {
                                if (ready) return@submit
                                if (!Constant.OPEN_USB) { code = StatusCode.FIND_CARD_FAIL;sendReadCardMsg(code.code, code.msg);autoReadCard();return@submit}
                                UsbHidDeviceXZKJ.getInstance().usbWriteMsg(UsbHidDeviceXZKJ.getInstance().pushDataFormat(LocalCmdXZKJ.CMD_Uid))
                                val uid = UsbHidDeviceXZKJ.getInstance().usbReadUidMsg(0x40)
                                this.uuid = BytesUtils.bytesToHexString(uid)
                                SystemClock.sleep(500)
                                if (null == uid || uid.size != 8) continue
                                // The card already decoded stays on the reader without being read
                                // again, unless resultRepeatIdCard allows repeats.
                                if (cardData?.uuid == uuid && !Constant.resultRepeatIdCard) continue
                                Constant.count=0
                                LogUtils.i("readcard", "" + uuid)  //阅读uid
                                this.startTime = SystemClock.elapsedRealtime()
                                code = StatusCode.FIND_CARD_SUCCESS
                                sendReadCardMsg(code.code, code.msg)
                                break
                            }
                        } else {
                            // Single mode tries the UID once and gives up at once if no card
                            // answers.
                            var code = StatusCode.FIND_CARD_START
                            sendReadCardMsg(code.code, code.msg)
                            UsbHidDeviceXZKJ.getInstance().usbWriteMsg(UsbHidDeviceXZKJ.getInstance().pushDataFormat(LocalCmdXZKJ.CMD_Uid))
                            val uid = UsbHidDeviceXZKJ.getInstance().usbReadUidMsg(0x40)
                            if (null == uid || uid.size != 8) {
                                code = StatusCode.FIND_CARD_FAIL
                                sendReadCardMsg(code.code, code.msg)
                                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "");ready = true
                                return@submit
                            }
                            Constant.count=0
                            startTime = SystemClock.elapsedRealtime()
                            code = StatusCode.FIND_CARD_SUCCESS
                            sendReadCardMsg(code.code, code.msg)
                            this.uuid = BytesUtils.bytesToHexString(uid)
                            LogUtils.i("readcard", "" + uuid)
                        }
                        sendReadCardMsg(StatusCode.READCARD_START.code, "")
                    }
                    // When cardData already belongs to this uuid, success is reported without
                    // contacting the server.
                    if (cardData?.uuid == uuid) {
                        voice()
                        readFinishTime = SystemClock.elapsedRealtime()
                        if (null != cardData) cardData!!.distime = SystemClock.elapsedRealtime() - startTime
                        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "");mainHandler.sendEmptyMessage(1001)
                        if (!manualMode) autoReadCard() else ready = true
                        return@submit
                    } else {
                        cardData = null
                        // status starts at 0 and rises once per socket open, so opens happen at 0,
                        // 1, 2 and 3; the fifth call, seeing 4, fails with a socket error.
                        if (status > 3) {
                            LogUtils.i("readcard", "");
                            sendReadCardMsg(
                                StatusCode.READCARD_FAILE.code,
                                "" + StatusCode.SOCKET_SYS_CODE.code
                            )
                            if (!manualMode) autoReadCard() else ready = true
                            return@submit
                        }
                        ++status
                        LogUtils.i("readcard", "")
                        SocketManager.SocketOpen(this)
                    }
                } catch (e: Exception) {
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, "" + e.message)
                    LogUtils.e("readcard", "" + e.message)
                    if (!manualMode) autoReadCard() else ready = true
                }
            }
        }
    }

    /** 停止读卡 */
    override fun readCardStop() {
        LogUtils.i("readcard", "")
        // Clearing decoding and setting ready stops readUsbBlocks and the UID polling loop at
        // their next check.
        decoding = false  // 设置标识为读卡停止状态
        cardData = null  // 清空卡内数据
        ready = true
        UsbHidDeviceXZKJ.getInstance().restartUsb()
        // 关闭Socket连接
        SocketManager.SocketClose()
        if (null != autoReadTask && !autoReadTask!!.isDone) autoReadTask!!.cancel(true)
        sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡关闭成功")
        // 结束读卡: cleared on the main thread after the status above, so the listener still gets it
        mainHandler.post { if (ready) listener = null }
    }

    /** 销毁读卡设备 */
    fun readCardDestory() {
        cardData = null  // 清空卡内数据
        listener = null  // 结束读卡
        // Clearing OPEN_USB makes later openSocket calls and the polling loop report failure
        // instead of using the device.
        Constant.OPEN_USB = false
        if (null != autoReadTask && !autoReadTask!!.isDone) autoReadTask!!.cancel(
            true
        )
        UsbHidDeviceXZKJ.getInstance().closeUsb()
        // 关闭Socket连接, as readCardStop does
        SocketManager.SocketClose()
    }

    /**
     * 重写反馈外部数据(单次读卡)
     * @param code Int
     * @param string String
     */
    override fun sendReadCardMsg(code: Int, string: String) {
        super.sendReadCardMsg(code, string)
        // In single mode the first failure or success status ends the session, even where the
        // caller does not set ready itself.
        if ((StatusCode.READCARD_FAILE.code == code ||
                    StatusCode.READCARD_SUCCESS.code == code) && manualMode
        ) {
            ready = true
        }
    }

    /**
     * 初始化
     * @param context Context
     * @param appid String
     * @param ip String 服务IP
     * @param port Int 服务端口
     * @param initListener InitListener
     */
    override fun readCardInitNFCAndUSB(
        context: Context, appid: String, ip: String, port: Int,
        initListener: InitListener) {
        // An empty ip or a zero port keeps the previously stored address and port.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The stored token is cleared on every initialisation.
        SpManager.token = ""
        SpManager.appid = appid

        UsbHidDeviceXZKJ.getInstance().initDevice(context, appid, initListener)
    }


    override fun voice() {
        super.voice()
        // The parent's voice runs first; the reader sound command is sent only when OPEN_VOICE is
        // set.
        if (Constant.OPEN_VOICE) UsbHidDeviceXZKJ.getInstance()
                .usbWriteMsg(UsbHidDeviceXZKJ.getInstance().pushDataFormat(LocalCmdXZKJ.cmd_voice_play))
    }

}
