/*
 * Reads a passport with the camera OCR screen instead of the chip. A start request opens or reuses
 * a registered socket session on a single background executor. Once the session is confirmed, the
 * OCR camera screen is launched on the main thread. The scan result JSON becomes an EPassportData,
 * the socket is closed and the data goes to the ReadCardListener. Every status report is posted to
 * a main-looper handler, so listener callbacks arrive on the main thread in the order they were
 * sent. readCardInitNFCAndUSB must run first, because it stores the context, server address and
 * device id and clears the token.
 */
package com.vallerex.local.nfc.passport

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import cn.mtjsoft.ocr_android.ScanningManager
import cn.mtjsoft.ocr_android.config.Config
import cn.mtjsoft.ocr_android.enums.ScanTypeEnum
import cn.mtjsoft.ocr_android.interfaces.ScanResultListener
import com.vallerex.bean.EPassportData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.INSdk
import com.vallerex.net.SocketManager
import com.vallerex.net.SocketSendData
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Acts as both the INSdk entry point and the SocketDataListener passed to
 * SocketManager.SocketOpen, so socket callbacks come back into this object.
 */
class ReadCardOcrPassport : SocketDataListener, INSdk {
    private val logTag = "OcrPassportManager"
    private lateinit var mContext: Context
    private var readCardListener: ReadCardListener? = null
    /**
     * Holds the last parsed scan. It is set to null on an empty or undecodable result, so the
     * PASSPORT_OCR branch delivers nothing stale.
     */
    var passportData: EPassportData? = null
    /**
     * Time in milliseconds of the last confirmed session. onSocketOK refreshes it on every
     * confirmation, including the token-reuse path, so each reuse pushes the five-minute window
     * forward.
     */
    private var lastLoginTime: Long = 0
    init {
        // Creating an instance overwrites the global read type, so the reader constructed last
        // decides Constant.READCARD_TYPE.
        Constant.READCARD_TYPE = ReadCardType.OCR_PASSPORT
    }
    /**
     * With one thread, socket tasks run one after another; submitSocketTask cancels an unfinished
     * task before queuing the next.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile
    private var pendingTask: Future<*>? = null

    @Volatile
    private var running = true
    fun startTask() {
        try {
            running = false
            LogUtils.i(logTag, "开启任务")
            if (running) return

            // The first attempt passes false, while retries from the socket error callbacks pass
            // true.
            submitSocketTask(false)

        } catch (e: Exception) {
            // A failure while submitting closes the socket and reports READCARD_FAILE, with the
            // unknown-error code appended to its message.
            SocketManager.SocketClose()
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                StatusCode.UNKONW_ERROR.msg + (StatusCode.UNKONW_ERROR.code)
            )
        }
    }

    /**
     * A socket error is reported as still reading, not as a failure, and a fresh task is queued;
     * that task closes the socket again before reconnecting.
     */
    override fun onSocketError(error: Int) {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket异常,重试中")
        submitSocketTask(true)
    }

    override fun onSocketOK() {
        // Registration is sent only when no token is stored. The Pair is (success, message), and
        // the message ends up in the failure text in the else branch.
        val registration = if (SpManager.token.isEmpty()) {
            SocketManager.SocketWriteMsg(SocketSendData.cmdRegist(SpManager.deviceId, ""))
            SocketManager.socketRegistReadMsg()
        } else {
            Pair(true, "")
        }

        if (registration.first) {
            lastLoginTime = System.currentTimeMillis()
            // The camera screen is opened on the main looper because this method can run on the
            // executor thread when a session is reused.
            handler.post {
                val config = Config(
                    false,
                    ScanTypeEnum.PASSPORT_ALL,
                    Constant.cameraId,
                    Constant.displayOrientation,
                    true,
                    object : ScanResultListener {
                        override fun onFailureListener(error: String) {
                            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "失败，${error}")
                        }

                        override fun onSuccessListener(result: String?, headpic: Bitmap?) {
                            try {
                                // A null or empty result counts as a failed scan and clears
                                // passportData.
                                if(result==null || result.isEmpty()){
                                    passportData = null
                                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, "识别失败")
                                }else {
                                    val json = JSONObject(result)
                                    // optString with a "" default turns a missing key into an
                                    // empty field, so only malformed JSON reaches the catch.
                                    val documentNumber = json.optString("documentNumber", "")
                                    val dateOfBirth = json.optString("dateOfBirth", "")
                                    val dateOfExpiry = json.optString("dateOfExpiry", "")
                                    val nationality = json.optString("nationality", "")
                                    val primaryIdentifier = json.optString("primaryIdentifier", "")
                                    val secondaryIdentifier =
                                        json.optString("secondaryIdentifier", "")
                                    val gender = json.optString("gender", "")
                                    passportData = EPassportData(
                                        examSign = null,
                                        primaryIdentifier,
                                        secondaryIdentifier,
                                        gender,
                                        dateOfBirth,
                                        nationality,
                                        dateOfExpiry,
                                        documentNumber
                                    )
                                    passportData?.setHeadBitmap(headpic)
                                    // The socket is closed as soon as the data is parsed; no
                                    // further server traffic follows a successful scan.
                                    SocketManager.SocketClose()
                                    sendReadCardMsg(
                                        StatusCode.READCARD_SUCCESS.code,
                                        StatusCode.READCARD_SUCCESS.msg
                                    )
                                    // This is queued after the CALL_BACK message sent just above,
                                    // on the same handler, so the listener gets the success state
                                    // before onReadPassportSuccess.
                                    handler.sendEmptyMessage(PASSPORT_OCR)
                                }
                            } catch (e: Exception) {
                                passportData = null
                                LogUtils.e(logTag, "解码异常:1 ---> " + e.message)
                                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "解码异常")
                            }
                        }
                    })
                // mContext is lateinit. If readCardInitNFCAndUSB was never called, this line
                // throws on the main thread, outside any catch.
                ScanningManager.getInstance().openCamera1Activity(mContext, config)
            }
        } else {
            SocketManager.SocketClose()
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "失败，${registration.second}")
        }
    }

    override fun onSocketReadError() {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket读取异常")
        submitSocketTask(true)
    }

    override fun onSocketWriteError() {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket写入异常,重试中")
        submitSocketTask(true)
    }

    /**
     * Returning false passes the message on to Handler's own handleMessage after this callback.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            PASSPORT_OCR -> {
                passportData?.let { readCardListener?.onReadPassportSuccess(it) }
            }

            OCR_FAIL, READ_CLOSE -> {
                LogUtils.i(logTag, "读卡关闭")
                SocketManager.SocketClose()
            }

            CALL_BACK -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                // The str!! assertion relies on sendReadCardMsg always putting a non-null string
                // under "str".
                readCardListener?.onReadCardState(code, str!!)
            }
        }
        false
    }

    override fun readCardStop() {

    }
    override fun readCardInitNFCAndUSB(
        context: Context,
        appid: String,
        ip: String,
        servicePort: Int,
        initListener: InitListener
    ) {
        mContext= context.applicationContext
        val deviceId = DevicesUtils.getDeviceId(context)

        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }

        // Both a non-empty ip and a non-zero port are needed. Otherwise the previously stored
        // server address stays in effect.
        if(ip.isNotEmpty() && servicePort != 0){
            Constant.SOCKETIP= ip
            Constant.PORT= servicePort
            SpManager.serviceIp= ip
            SpManager.servicePort= servicePort
        }
        // Clearing the token forces the next task to register again instead of reusing a session.
        SpManager.token= ""
        // For example, appid "A1" and deviceId "D9" give "A1&nfc&D9".
        Constant.SNH = "$appid&nfc&$deviceId"
        SpManager.SNH = Constant.SNH
        SpManager.appid = appid
        SpManager.deviceId = deviceId
        initListener.onResponse(StatusCode.ININ_OK.code)
    }
    override fun readPassportStart(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        try {
            this.readCardListener = readCardListener
            startTask()
        } catch (e: Exception) {
            // Only exceptions thrown synchronously by startTask land here. Failures inside the
            // executor task are reported through sendReadCardMsg instead.
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    fun sendReadCardMsg(code: Int, string: String) {
        LogUtils.i(logTag, "------------状态信息：$string")
        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        val msg = Message.obtain()
        msg.what = CALL_BACK
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", string)
        msg.data = bundle
        // This can be called from any thread; delivery happens on the main looper.
        handler.sendMessage(msg)
    }

    private fun submitSocketTask(isClose: Boolean) {
        val old = pendingTask
        // cancel(true) interrupts a running task, while a finished task is left alone.
        if (old != null && !old.isDone) {
            old.cancel(true)
        }

        SocketManager.SocketClose()
        if (!isClose) {
            SystemClock.elapsedRealtime()
        }

        pendingTask = executor.submit(Runnable {
            try {
                // Reuse the registered session for up to five minutes, otherwise reconnect
                if (SpManager.token != "" && System.currentTimeMillis() - lastLoginTime <= 5 * 60 * 1000
                ) {
                    // For example, a retry 240000 ms after the last login is within 300000, so the
                    // session is reused; onSocketOK then runs directly on this executor thread
                    // without opening a socket.
                    onSocketOK()
                } else {
                    // After 360000 ms the token is dropped, so the SocketOpen callback goes
                    // through registration again.
                    SpManager.token = ""
                    SocketManager.SocketOpen(this)
                }
            } catch (e: Exception) {
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e(logTag, "未知异常" + e.message)
            }
        })
    }

    companion object {
        /**
         * These are the msg.what codes handled by the main-looper handler.
         */
        private const val PASSPORT_OCR = 1001
        private const val OCR_FAIL = 1002
        private const val READ_CLOSE = 1003
        private const val CALL_BACK = 1005
    }
}
