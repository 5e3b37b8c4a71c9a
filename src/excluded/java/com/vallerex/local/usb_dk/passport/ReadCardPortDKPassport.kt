/*
 * Reads an electronic passport through a serial-port card reader and reports progress and results
 * to a ReadCardListener on the main thread. After readCardInitSerialPort opens the port,
 * readPassportStart stores the document number and the birth and expiry dates and queues a
 * FindCardTask on a single-thread executor. findCard handles the frames seen while searching and
 * queues a ReadCardTask when a card answers. When the socket reports ready, onSocketOK registers
 * if no token is stored and then calls readPassportData, which either hands the port to
 * EPassportUtil or reads DG1 and DG11 itself. passportData also serves as a cache for repeated
 * requests that use the same three keys.
 */
package com.vallerex.local.usb_dk.passport

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import com.vallerex.bean.EPassportData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.epassport.EPassport
import com.vallerex.epassport.EPassportCallback
import com.vallerex.epassport.EPassportUtil
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.INSdk
import com.vallerex.local.usb_dk.DKPortApdu
import com.vallerex.net.SocketManager
import com.vallerex.net.SocketSendData
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import net.sf.scuba.smartcards.dk.DKPortApduUtil
import net.sf.scuba.smartcards.dk.DKPortCardService
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import unnamed.FindCardTask
import unnamed.HexUtils
import unnamed.ReadCardTask
import unnamed.SerialPortManager

class ReadCardPortDKPassport : INSdk, SocketDataListener {
    init {
        // Creating an instance switches the global read-card type, so other code that reads
        // Constant.READCARD_TYPE sees the serial-port passport mode from here on.
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT_DK_PASSPORT
    }

    private var readCardListener: ReadCardListener? = null
    private val tag = "ReadCardPortDKPassport";
    /**
     * Because this executor has a single thread, a ReadCardTask submitted from findCard waits
     * until the running FindCardTask returns.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The worker thread writes this field and the main-thread handler reads it. It is kept between
     * reads so startFindCard can answer a repeated request with the same keys without touching the
     * card.
     */
    private var passportData: EPassportData? = null

    //读卡开始时间
    @Volatile
    private var startTime: Long = 0

    //读卡任务
    @Volatile
    private var readTask: Future<*>? = null

    //是否停止读卡
    @Volatile
    private var stopped: Boolean = true

    //登录时间
    var lastLogintime: Long = 0

    //护照号
    private var documentNumber = ""
    //出生日期
    private var dateOfBirth = ""
    //有效期
    private var dateOfExpiry = ""

    //读卡中
    @Volatile
    private var reading: Boolean = false

    /**
     * This is the same serial port object that DKPortApdu holds, so it is opened here, closed in
     * readCardStop and lent to DKPortApduUtil.
     */
    private val serialManager: SerialPortManager = DKPortApdu.instance.serialManager

    /**
     * Forwards unchanged to the INSdk default, as do the other overrides below that only call
     * super.
     */
    override fun readCardOnceStart(context: Context, readCardListener: ReadCardListener) {
        super.readCardOnceStart(context, readCardListener)
    }

    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        super.readCardStart(context, readCardListener)
    }

    override fun readCardStart(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.readCardStart(context, intent, readCardListener)
    }

    override fun readCardStop() {
        // Pending state and success messages are dropped first, so a result queued just before the
        // stop never reaches the listener.
        handler.removeCallbacksAndMessages(null)
        LogUtils.i(tag, "读卡关闭")
        stopped = true
        SocketManager.SocketClose()
        // The stop is confirmed to the listener held now, as it is cleared below.
        val stoppedListener = readCardListener
        // This is posted after the queue was cleared, so the confirmation survives even though the
        // listener field is set to null below.
        handler.post { stoppedListener?.onReadCardState(StatusCode.READCARD_READING.code, "读卡关闭成功") }
        if (readTask != null) {
            if (!readTask!!.isDone) {
                // cancel(true) interrupts the running task. If findCard has replaced readTask, the
                // task cancelled here is the ReadCardTask, not the search.
                readTask!!.cancel(true)
            }
        }
        readCardListener = null

        serialManager.close()
    }

    override fun readPassportStart(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        try {
            this.documentNumber = documentNumberStr
            this.dateOfBirth = dateOfBirthStr
            this.dateOfExpiry = dateOfExpiryStr
            // The listener must be stored before startTask, because startTask reports its status
            // through sendReadCardMsg to this field.
            this.readCardListener = readCardListener
            //开启任务寻找识别
            startTask()
        } catch (e: Exception) {
            // This reports straight to the argument rather than through the handler, so the
            // failure arrives on the caller's thread.
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun readReSet() {
        super.readReSet()
    }

    override fun readCardInitNFCAndUSB(context: Context, appid: String, ip: String, mode: Int, initListener: InitListener) {
        super.readCardInitNFCAndUSB(context, appid, ip, mode, initListener)
    }

    override fun usbOpenReadCard() {
        super.usbOpenReadCard()
    }

    override fun serialPortError() {
        super.serialPortError()
    }

    override fun serialPortOpenReadCard() {
        super.serialPortOpenReadCard()
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
        super.getBLEVoltage(callBack)
    }

    override fun isStopReadCard(): Boolean {
        return super.isStopReadCard()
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
        // The server address is overwritten only when both values are usable. An empty ip or a
        // port of 0 keeps the values already in Constant and SpManager.
        if (!ip.isNullOrEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        //设备ID
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        // Clearing the token makes the next onSocketOK send a registration, unless a token has
        // been stored since.
        SpManager.token = ""
        SpManager.appid = appid
        // The baud rate is passed as its decimal text, and the result of open decides which init
        // code the listener gets.
        if (serialManager.open(device.absolutePath, baudRate.toString())) {
            initListener.onResponse(StatusCode.ININ_OK.code)
        } else {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    override fun onSocketOK() {
        //step 1 get token
        var registration: Pair<Boolean, String>
        // first tells whether registration succeeded and second carries the reason shown on
        // failure. A token that is already stored counts as success with an empty reason.
        if (SpManager.token.isEmpty()) {
            SocketManager.SocketWriteMsg(SocketSendData.cmdRegist(SpManager.deviceId))
            registration = SocketManager.socketRegistReadMsg()
        } else {
            registration = Pair(true, "")
        }
        if (registration.first) {
            lastLogintime = System.currentTimeMillis()
            //开启读卡
            readPassportData()
        } else {
            SocketManager.SocketClose()
            // The socket is closed before the failure is reported, so the listener never sees a
            // failure while the connection is still open.
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败，${registration.second}")
        }
    }

    override fun onSocketError(code: Int) {
        sendReadCardMsg(StatusCode.READCARD_FAILE.code, "socket异常")
    }

    override fun onSocketWriteError() {
        sendReadCardMsg(StatusCode.READCARD_FAILE.code, "socket写入异常")
    }

    override fun onSocketReadError() {
        sendReadCardMsg(StatusCode.READCARD_FAILE.code, "socket读取异常")
    }

    /**
     * 获取护照数据
     */
    fun readPassportData() {
        try {
            // In the local path this start time yields passportData.duration. The EPassportUtil
            // path takes its duration from the EPassport result instead.
            startTime = SystemClock.elapsedRealtime()
            if (Constant.isPassportPhoto) {
                //设置串口
                DKPortApduUtil.getInstance().serialManager = serialManager
                EPassportUtil.startReadTask(DKPortCardService(),
                    documentNumber,
                    dateOfBirth,
                    dateOfExpiry,
                    Constant.isPassportPhoto,
                    object : EPassportCallback {
                        override fun logCat(tag: String, msg: String) {
                            LogUtils.i(tag, msg)
                        }

                        override fun result(passport: EPassport?) {
                            if (passport == null) {
                                // A null EPassport means decoding failed and is reported with the
                                // same text as the exception path below.
                                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "解码异常")
                            } else {
                                passportData = EPassportData(
                                    passport.nameOfHolder,
                                    passport.primaryIdentifier,
                                    passport.secondaryIdentifier,
                                    passport.gender,
                                    passport.dateOfBirth,
                                    passport.nationality,
                                    passport.dateOfExpiry,
                                    passport.documentNumber,
                                    passport.headBitmap,
                                    passport.passiveAuth,
                                    passport.chipAuth,
                                    passport.duration
                                )
                                finishReadSuccess()
                            }
                        }
                    })

            } else {
                // 本地解析
                readDataGroups()
            }
        } catch (e: Exception) {
            // Only exceptions thrown on this thread land here. Failures inside readDataGroups are
            // mostly reported by that method itself.
            LogUtils.e(tag, "解码异常:1 ---> ${e.message}")
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "解码异常")
        }
    }

    /**
     * 读取2个的码组
     */
    private fun readDataGroups() {
        //获取三组码 AA 19 30 HEX
        val documentNumberField = documentNumber + DKPortApdu.instance.compute(documentNumber)
        // Each field gets the value from DKPortApdu.compute appended. The three results are then
        // joined in the order number, birth date, expiry date.
        val dateOfBirthField = dateOfBirth + DKPortApdu.instance.compute(dateOfBirth)
        val dateOfExpiryField = dateOfExpiry + DKPortApdu.instance.compute(dateOfExpiry)
        // The joined text is sent as its UTF-8 bytes in hex after the "AA1930" prefix, and the
        // reader has 500 of transceive's timeout units to answer.
        val cmdStr = "AA1930" + HexUtils.toHexString(
            "$documentNumberField${dateOfBirthField}${dateOfExpiryField}".toByteArray(
                Charset.forName("UTF-8")
            )
        )
        val returnData =
            serialManager.transceive(HexUtils.hexStringToBytes(cmdStr), 500)
        // Any reply other than exactly "AA01FE" stops the read before any data group is requested.
        if (HexUtils.toHexString(returnData) != "AA01FE") {
            // 读卡异常
            SocketManager.SocketClose()
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            return
        }
        //AA023101 获取DG1
        try {
            val DG1Data = serialManager.transceive(HexUtils.hexStringToBytes("aa023101"), 200)
            //获取DG1的CRC码
            var checksum: Byte = 0
            // The last byte is an XOR of all earlier bytes. For example, 01 02 03 00 passes
            // because 01 xor 02 xor 03 is 00. An empty reply throws when the last byte is indexed,
            // and the catch below turns that into a null result.
            for (index in 0 until DG1Data.size - 1) {
                checksum = (checksum.toInt() xor DG1Data[index].toInt()).toByte()
            }
            if (checksum != DG1Data[DG1Data.size - 1]) {
                //DG1和校验失败
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}DG1和校验失败")
                return
            }
            // The first four bytes and the trailing checksum are stripped, so DG1File parses only
            // the bytes in between. A reply shorter than five bytes throws here.
            val DG1Array = DG1Data.copyOfRange(4, DG1Data.size - 1)
            val dg1File = DG1File(ByteArrayInputStream(DG1Array))
            val mrzInfo = dg1File.mrzInfo
            //护照号 出生日期 过期日期 国籍 姓  名  性别
            passportData = EPassportData(
                primaryIdentifier = mrzInfo.primaryIdentifier,
                secondaryIdentifier = mrzInfo.secondaryIdentifier,
                gender = mrzInfo.gender.name,
                dateOfBirth = mrzInfo.dateOfBirth,
                nationality = mrzInfo.nationality,
                dateOfExpiry = mrzInfo.dateOfExpiry,
                documentNumber = mrzInfo.documentNumber
            )
        } catch (e: Exception) {

            // A null result also skips the DG11 block and leads to the decode-failure report
            // further down.
            passportData = null
        }
        //aa02310B 获取DG11
        try {
            if (passportData != null) {
                // DG11 is optional. A bad checksum or a parse error leaves nameOfHolder as
                // EPassportData's default and does not fail the read.
                val DG11Data = serialManager.transceive(HexUtils.hexStringToBytes("aa02310B"), 200)
                var checksum: Byte = 0
                for (index in 0 until DG11Data.size - 1) {
                    checksum = (checksum.toInt() xor DG11Data[index].toInt()).toByte()
                }
                if (checksum == DG11Data[DG11Data.size - 1]) {
                    val DG11Array = DG11Data.copyOfRange(4, DG11Data.size - 1)
                    val dg11File = DG11File(ByteArrayInputStream(DG11Array))
                    passportData?.nameOfHolder = dg11File.nameOfHolder
                }
            }
        } catch (e: Exception) {

        }
        if (passportData == null) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "解码异常")
        } else {
            // This duration covers the time from readPassportData setting startTime to the end of
            // the DG11 step.
            passportData!!.duration = SystemClock.elapsedRealtime() - startTime
            finishReadSuccess()
        }

    }


    /**
     * 开启任务寻找识别
     */
    private fun startTask() {
        try {
            // The flag is volatile, so the check below returns early only if another thread sets
            // stopped in between.
            stopped = false

            LogUtils.i(tag, "开启任务")

            // 寻找卡
            if (stopped) return
            startFindCard()
        } catch (e: Exception) {
            // Only a synchronous exception from startFindCard reaches this catch. The listener
            // then gets the unknown-error message with its code appended.
            SocketManager.SocketClose()
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                StatusCode.UNKONW_ERROR.msg + "" + StatusCode.UNKONW_ERROR.code
            )

        }
    }

    /**
     * 开启任务，寻卡
     */
    private fun startFindCard() {
        //停止之前的任务
        if (readTask != null && !readTask!!.isDone) {
            // Any earlier search or read is cancelled so that readTask refers only to the task
            // started below.
            readTask!!.cancel(true)
        }
        //关闭连接
        SocketManager.SocketClose()
        // The start of the search is reported before the port check, so a missing port shows up as
        // a start notice followed by a failure.
        sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
        if (!serialManager.isConnected) {
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "串口开启异常，请检查设备${StatusCode.USB_NOINTERFACE_CODE.code}"
            )
            return
        }
        startTime = SystemClock.elapsedRealtime()
        // The cache hit needs Constant.isOpenLocalCache and all three keys equal to the previous
        // result. The duration then becomes about 0, because startTime was set on the line before.
        if (Constant.isOpenLocalCache && passportData != null
            && passportData!!.documentNumber == this.documentNumber && passportData!!.dateOfBirth == this.dateOfBirth && passportData!!.dateOfExpiry == this.dateOfExpiry
        ) {
            //已经读取到了数据 本地直接进行成功返回
            passportData!!.duration = SystemClock.elapsedRealtime() - startTime
            sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            // The state message is sent before the data message, and both go through the same
            // handler, so the listener gets the success code before onReadPassportSuccess.
            handler.sendEmptyMessage(READCARDSUCCESS)
            //停止寻找
            stopped = true
            return
        }
        reading = false
        // Clearing the cache here means a failed read never leaves data from an earlier passport
        // to be returned.
        passportData = null
        readTask = executor.submit(FindCardTask(this));

    }

    /**
     * 处理串口寻卡返回的数据
     */
    fun findCard(frame: ByteArray?) {
        if (frame != null && frame.isNotEmpty()) {
            LogUtils.i(tag, "收到数据:" + BytesUtils.bytesToHexString(frame))
            // This exact three-byte reply ends the search by setting stopped. No task is submitted
            // for it.
            if (frame.size == 3 && BytesUtils.bytesToHexString(frame) == "AA01EA") {
                //停止寻找
                stopped = true
            } else if (frame.size > 4 && frame[0] == 0xAA.toByte() && frame[2] == 1.toByte()) {
                //第四字节为3或4时开始读卡
                val cardType = frame[3]
                // A frame qualifies only if it is longer than four bytes, starts with 0xAA and has
                // 1 in its third byte. Its fourth byte must then be 3 or 4. Other frames are only
                // logged.
                if (cardType == 4.toByte() || cardType == 3.toByte()) {
                    readTask = executor.submit(ReadCardTask(this))
                }
            }
        }
    }

    /**
     * 结束读取,本地销毁掉socket
     */
    private fun finishReadSuccess() {
        // 断开连接
        SocketManager.SocketClose()
        // The socket is closed first, then the success state and the data message are queued in
        // that order.
        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        handler.sendEmptyMessage(READCARDSUCCESS)
    }

    /**
     * 回调护照数据
     */
    private fun passportResult(data: EPassportData?) {
        if (data != null) {
            // A null result produces no listener call. The failure has already been reported as a
            // state message.
            readCardListener?.onReadPassportSuccess(data)
        }
    }

    /**
     * 发送读取的信息
     */
    fun sendReadCardMsg(code: Int, string: String) {
        LogUtils.i(tag, "------------状态信息：$string")
        // Packing the code and text into a Bundle lets worker threads call this, because the
        // listener is then invoked on the main looper.
        val message = Message.obtain()
        message.what = READCARDSTATE
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", string)
        message.data = bundle
        handler.sendMessage(message)
    }

    /**
     * This handler is used from worker threads and from readCardStop. Messages still queued after
     * readCardStop clears the listener reach no one.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg: Message ->
        when (msg.what) {
            READCARDSUCCESS -> {
                // This reads passportData when the message is handled, not when it was sent, so it
                // delivers whatever the field holds at that moment.
                passportResult(passportData)
            }

            READCARDSTATE -> {

                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")

                readCardListener?.onReadCardState(
                    code,
                    str!!
                )

            }

            // These two codes only close the socket. Nothing in this class sends them.
            1002,
            1003 -> {
                LogUtils.i(tag, "读卡关闭")
                SocketManager.SocketClose()
            }

            else -> {}
        }
        // The handler always returns false.
        false
    }

    companion object {
        /**
         * These are the what codes that sendReadCardMsg, finishReadSuccess and the cache path use
         * to reach the handler.
         */
        private const val READCARDSUCCESS = 1001
        private const val READCARDSTATE = 1005
    }

}
