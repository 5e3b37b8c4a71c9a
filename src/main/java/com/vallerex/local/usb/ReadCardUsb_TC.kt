/*
 * Drives a USB HID card reader and reports each read to a ReadCardListener. The start methods set
 * the listener and clear stopped, then startRead, startTask and scheduleRead submit one exchange
 * to a single-thread executor. The exchange writes four fixed commands, parses the last reply into
 * a card number and type, and posts the results to a main-looper Handler, which is the only place
 * that calls the listener. The worker thread and callers share stopped, future, listener, icCardNo
 * and cardType; the start methods and usbOpenReadCard synchronize on the instance. Stop and
 * destroy set stopped, cancel the pending future, and then restart or close the USB device.
 */
package com.vallerex.local.usb

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.INSdk
import com.vallerex.net.SocketManager
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ReadCardUsb_TC : SocketDataListener, INSdk {

    /**
     * Each new instance sets the shared Constant read type to USB in its constructor, before any
     * init method runs.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB
    }

    private var listener: ReadCardListener? = null         //回调
    private var idCardData: IdCardData? = null
    /**
     * -1 means the current exchange recognised no card; otherwise it holds one of the StatusCode
     * card codes.
     */
    private var cardType: Int = 0
    /**
     * Holds the one pending exchange, which is cancelled with an interrupt before a new one is
     * submitted and on stop or destroy.
     */
    @Volatile
    private var future: Future<*>? = null
    /**
     * Set only by readCardOnceStart, and it makes startRead skip the close-auto-scan command.
     */
    private var singleRead = false
    private var icCardNo: String = ""
    /**
     * A single thread means a newly submitted exchange can only start after the cancelled one has
     * left the device, so two exchanges never interleave their writes and reads.
     */
    private val executor = Executors.newSingleThreadExecutor()
    //是否停止读卡
    @Volatile
    private var stopped = true

    override fun onSocketOK() {
    }

    override fun readCardInitNFCAndUSB(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // The stored IP and port are overwritten only when both are given; an empty ip or port 0
        // keeps the earlier values.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        //清除之前的token
        SpManager.token = ""
        SpManager.appid = appid
        // The init result reaches initListener through UsbHidDevice, and no read is started here.
        UsbHidDevice.instance.initDevice(context, appid, initListener)
    }

    /**
     * USB打开的监听
     */
    @Synchronized
    override fun usbOpenReadCard() {
        // The USB open callback only resumes reading after readCardStart or readCardOnceStart has
        // cleared stopped, and leaves a read they started alone: cancelling it mid-exchange would
        // leave its reply to the next read.
        if (stopped) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡未开启")
            return
        }
        if (future?.isDone == false) return
        startRead()
    }

    /**
     * Status text and code travel as message 1005 in a Bundle, so the listener hears about them on
     * the main thread no matter which thread calls this.
     */
    fun sendReadCardMsg(code: Int, string: String) {
        LogUtils.i("readcard", "------------状态信息：$string")
        val message = handler.obtainMessage()
        message.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", string)
        message.data = bundle
        handler.sendMessage(message)
    }


    @Synchronized
    override fun readCardOnceStart(context: Context, readCardListener: ReadCardListener) {
        LogUtils.i("readcard", "开启外部调用单次读卡")
        stopped = false
        singleRead = true
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startRead()
    }

    fun startRead() {
        LogUtils.i("readcard", "开启读卡")
        // In continuous mode with the USB open, auto-scan is turned off and its 64-byte reply is
        // read and ignored, so that reply is consumed before the polling exchange writes anything.
        if (Constant.OPEN_USB && !singleRead) {
            UsbHidDevice.instance
                .usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            UsbHidDevice.instance
                .usbReadMsg(64)
        }
        // Without a listener nothing is submitted, because results would have nowhere to go.
        if (listener == null) return
        sendReadCardMsg(StatusCode.READCARD_READING.code, "开启读卡")
        startTask()
    }

    @Synchronized
    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        LogUtils.i("readcard", "开启读卡11")
        // A second readCardStart while reading is ignored, but readCardOnceStart has no such guard
        // and restarts the exchange.
        if (!stopped) return
        stopped = false
        singleRead = false
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startRead()
    }

    fun startTask() {
        LogUtils.i("readcard", "开启任务")
        try {
            // Submits only while not stopped; if scheduling throws, it reports UNKONW_ERROR and
            // calls itself again.
            if (!stopped) {
                icCardNo = ""
                scheduleRead(false)
            }
        } catch (e: Exception) {
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "未知异常${StatusCode.UNKONW_ERROR.code}"
            )
            LogUtils.e("readcard", "寻卡未知异常${e.message}")
            startTask()
        }
    }

    fun scheduleRead(retry: Boolean) {
        // Any running exchange is interrupted first, so only the newest future is tracked.
        if (future != null && !future!!.isDone) future!!.cancel(true)
        // While USB is not open, it reports USB_NOINTERFACE_CODE and submits nothing.
        if (!Constant.OPEN_USB) {
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备${StatusCode.USB_NOINTERFACE_CODE.code}"
            )
            return
        }
        future = executor.submit {
            try {
                sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                val head = 0xF1.toByte()
                val cmd1 = byteArrayOf(head, 2, 0xE0.toByte(), 80)
                val cmd2 = byteArrayOf(head, 9, 10, 0, 0, 0xA4.toByte(), 0, 0, 2, 63, 0)
                val cmd3 = byteArrayOf(head, 9, 11, 0, 0, 0xA4.toByte(), 0, 0, 2, 0, 5)
                val cmd4 = byteArrayOf(head, 7, 10, 0, 0, 0xB0.toByte(), 0x85.toByte(), 0, 0)
                // Each command is written, given 20 ms, and answered by one 64-byte read; the
                // first three replies are not inspected, and only the fourth is parsed.
                UsbHidDevice.instance.usbWriteMsg(cmd1)
                Thread.sleep(20L)
                UsbHidDevice.instance.usbReadMsg(64)
                UsbHidDevice.instance.usbWriteMsg(cmd2)
                Thread.sleep(20L)
                UsbHidDevice.instance.usbReadMsg(64)
                UsbHidDevice.instance.usbWriteMsg(cmd3)
                Thread.sleep(20L)
                UsbHidDevice.instance.usbReadMsg(64)
                UsbHidDevice.instance.usbWriteMsg(cmd4)
                Thread.sleep(20L)
                // These are reset before the last read, so a missing or short reply leaves -1 and
                // "" and takes the failure branch.
                cardType = -1
                icCardNo = ""
                val response = UsbHidDevice.instance.usbReadMsg(64)
                if (response != null && response.size > 20 && response[0] == head && response[1] == 0.toByte()) {
                    val hex = CodeUtil.bytesToHexString(response)
                    // If bytesToHexString gives two characters per byte, characters 26 to 41 are
                    // bytes 13 to 20, which is why the reply must be longer than 20 bytes. For
                    // example, "12346604ABCDEF01" has prefix "6604" and gives CARD_LCT_STUDENT,
                    // "12346612…" gives CARD_LCT_NORMAL, and "12347700…" leaves -1.
                    icCardNo = hex.substring(26, 42)
                    val typePrefix = icCardNo.substring(4, 8)
                    if (typePrefix == "6604") {
                        cardType = StatusCode.CARD_LCT_STUDENT.code
                    } else if (typePrefix == "6605") {
                        cardType = StatusCode.CARD_LCT_OLD.code
                    } else if (typePrefix.startsWith("66")) {
                        cardType = StatusCode.CARD_LCT_NORMAL.code
                    }
                }
                if (cardType != -1 && icCardNo.isNotEmpty()) {
                    // The success status is queued before message 1004 on the same handler, so the
                    // listener gets the status before the card number.
                    sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                    // The message carries icCardNo and cardType, as a retry or new start resets the
                    // fields before the handler runs.
                    handler.obtainMessage(1004, cardType, 0, icCardNo).sendToTarget()
                    if (Constant.OPEN_VOICE) {
                        //第一次写入失败时再发一次
                        if (UsbHidDevice.instance.usbWriteMsg(LocalCmd.cmd_voice) == null) {
                            UsbHidDevice.instance.usbWriteMsg(LocalCmd.cmd_voice)
                        }
                    }
                } else {
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }
            } catch (e: Exception) {
                // An interrupt is a cancel by a retry or stop, not a failed read.
                if (e !is InterruptedException) sendReadCardMsg(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
            }
        }
    }

    /**
     * These overrides only call the INSdk defaults and add no USB behaviour.
     */
    override fun getBLEVoltage(callBack: (String) -> Unit) {
        super.getBLEVoltage(callBack)
    }

    override fun isStopReadCard(): Boolean {
        return super.isStopReadCard()
    }


    /**
     * Each socket error callback reports a READING status and submits a fresh exchange, cancelling
     * the running one.
     */
    override fun onSocketError(errorCode: Int) {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "服务连接失败,重试中")
        scheduleRead(true)
    }

    override fun onSocketReadError() {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket读取失败")
        scheduleRead(true)
    }

    override fun onSocketWriteError() {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket写入失败,重试中")
        scheduleRead(true)
    }

    fun readCardDestory() {
        // Unlike readCardStop, the listener is cleared at once, so statuses already queued are
        // dropped, and clearing OPEN_USB makes scheduleRead refuse to run until the device is
        // opened again.
        idCardData = null
        listener = null
        // As after readCardStop, so readCardStart can run again once the device is opened again.
        stopped = true
        Constant.OPEN_USB = false
        if (future != null && !future!!.isDone) future!!.cancel(true)
        UsbHidDevice.instance.closeUsb()
    }

    override fun serialPortError() {
        super.serialPortError()
    }

    override fun serialPortOpenReadCard() {
        super.serialPortOpenReadCard()
    }

    override fun readCardInitSerialPort(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        super.readCardInitSerialPort(context, appid, device, baudrate, ip, port, initListener)
    }

    override fun readCardStart(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.readCardStart(context, intent, readCardListener)
    }

    override fun readPassportStart(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.readPassportStart(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        idCardData = null
        stopped = true
        // The device is restarted rather than closed, and stopped is set before the cancel, so a
        // usbOpenReadCard arriving meanwhile only reports failure.
        UsbHidDevice.instance.restartUsb()
        SocketManager.SocketClose()
        if (future != null && !future!!.isDone) future!!.cancel(true)
        sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡关闭成功")
        // Cleared on the main thread after the status above, so the listener still gets it; a
        // start in between keeps its new listener.
        handler.post { if (stopped) listener = null }
    }

    override fun readReSet() {
        super.readReSet()
    }

    /**
     * Runs on the main looper. Message 1004 carries the card number in obj and the type in arg1,
     * 1005 carries the status bundle, 1001 is delivered only when idCardData and listener are both
     * set, and 1002 and 1003 close the socket. Returning true marks every message as handled,
     * unknown codes included.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                1004 -> {
                    LogUtils.i("readcard", "ic寻卡成功：${msg.obj}")
                    if (listener != null) listener!!.onReadICCardSuccess(msg.obj as String, msg.arg1)
                }
                1005 -> {
                    val code = msg.data.getInt("code")
                    val msgStr = msg.data.getString("str")
                    if (listener != null) listener!!.onReadCardState(code, msgStr)
                }
                1001 -> if (idCardData != null && listener != null) {
                    listener!!.onReadIDCardSuccess(idCardData!!)
                }
                1002 -> {
                    LogUtils.i("readcard", "异常读卡关闭")
                    SocketManager.SocketClose()
                }
                1003 -> SocketManager.SocketClose()
            }
            return true
        }
    })

}
