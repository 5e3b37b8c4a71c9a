/*
 * Reads an e-passport chip over NFC with a caller's document number, date of birth and date of
 * expiry, and reports progress and the result through a ReadCardListener. readPassportStart checks
 * the tag and stores the keys, startReadCard resets the retry budget, and submitReadTask runs each
 * attempt on one background thread. An attempt either reuses cached data, opens a socket to
 * register before reading, or reads the chip directly. Chip-read failures and socket errors
 * re-enter submitReadTask(true), so all retries share retryCount and startTime. Status updates and
 * results go through a main-looper Handler, so listener calls run on the UI thread.
 */
package com.vallerex.local.nfc.passport

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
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
import com.vallerex.net.SocketManager
import com.vallerex.net.SocketSendData
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 非本地调用 单独调用 读护照芯片 相关类
 */
class ReadCardNfcPassport : SocketDataListener, INSdk {
    private var readCardListener: ReadCardListener? = null
    /**
     * Holds the last successful read and also serves as the cache that submitReadTask checks on
     * the next call.
     */
    private var passportData: EPassportData? = null

    /**
     * Checked before being incremented, so attempts run while it is 0 to 3, which gives four
     * tries, and the fifth call reports failure.
     */
    @Volatile
    private var retryCount = 0

    /**
     * Set only on a first attempt, so a cached result's duration also covers any retries.
     */
    @Volatile
    private var startTime = 0L

    /**
     * The pending attempt; submitReadTask cancels it before queueing a new one.
     */
    @Volatile
    private var readFuture: Future<*>? = null
    private var nfcIntent: Intent? = null
    /**
     * Set after a successful register; a token older than 300000 ms (5 minutes) forces a new
     * socket login.
     */
    private var lastLoginTime: Long = 0
    private val logTag = "NfcPassportManager"
    /**
     * A single thread, so attempts run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @Volatile
    private var stopRead: Boolean = true
    private var documentNumberStr: String = ""
    private var dateOfBirthStr: String = ""
    private var dateOfExpiryStr: String = ""
    /**
     * Dispatches messages on the main thread; returning false also lets the Handler's own
     * handleMessage run.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            CODE_READCARD_STATUS_MSG -> {
                (msg.data.getInt("code") to msg.data.getString("str")).let { pair ->
                    readCardListener?.onReadCardState(pair.first, pair.second!!)
                }
            }
            CODE_READCARD_SUCCESS -> {
                LogUtils.i(logTag, "读卡关闭")
                SocketManager.SocketClose()
            }
            CODE_READCARD_FAIL -> {
                LogUtils.i(logTag, "读卡关闭")
                SocketManager.SocketClose()
            }
            // Delivers passportData only if it is still set when the message is handled.
            CODE_READPASSPORT_SUCCESS -> {
                passportData?.let {
                    readCardListener?.onReadPassportSuccess(it)
                }
            }
        }
        false
    }

    init {
        // Creating an instance sets the global read type.
        Constant.READCARD_TYPE = ReadCardType.NFC_PASSPORT
    }


    /**
     * Stores the keys and listener, then starts reading; the IsoDep check is skipped when there is
     * no tag or tech list.
     */
    override fun readPassportStart(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        try {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            val techList = tag?.techList
            LogUtils.i(logTag, "NFC标签： ${JsonUtils.toJsonForGson(techList)}")
            techList?.let {
                if (!techList.contains("android.nfc.tech.IsoDep")) {
                    readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "不支持的标签")
                    return
                }
            }
            // Kept so readPassportChip can take the tag out again on every retry.
            nfcIntent = intent
            this.documentNumberStr = documentNumberStr
            this.dateOfBirthStr = dateOfBirthStr
            this.dateOfExpiryStr = dateOfExpiryStr
            this.readCardListener = readCardListener
            startReadCard()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }


    fun startReadCard() {
        try {
            stopRead = false
            LogUtils.i(logTag, "开启任务")
            if (stopRead) {
                return
            }
            // Gives each new start a fresh retry budget; retries through submitReadTask(true) do
            // not reset it.
            retryCount = 0
            submitReadTask(false)
        } catch (e: Exception) {
            SocketManager.SocketClose()
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }


    /**
     * isNewTask is false for the first attempt and true for a retry; only a first attempt resets
     * startTime and sends the opening statuses.
     */
    fun submitReadTask(isNewTask: Boolean) {
        readFuture?.let {
            if (!it.isDone) {
                it.cancel(true)
            }
        }
        // Closes any open socket so each attempt starts on a fresh connection.
        SocketManager.SocketClose()
        if (!isNewTask) {
            startTime = SystemClock.elapsedRealtime()
        }
        readFuture = executor.submit(Runnable {
            try {
                if (!isNewTask) {
                    sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    sendReadCardMsg(StatusCode.READCARD_START.code, "读卡中...")
                }
                ///****本地缓存判断
                if (Constant.isOpenLocalCache && passportData?.documentNumber == documentNumberStr && passportData?.dateOfBirth == dateOfBirthStr && passportData?.dateOfExpiry == dateOfExpiryStr) {
                    passportData?.duration = SystemClock.elapsedRealtime() - startTime
                    sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    handler.sendEmptyMessage(CODE_READPASSPORT_SUCCESS)
                    stopRead = true
                    return@Runnable
                }
                // Cleared before a real read, so a failed attempt cannot be taken for a cache hit
                // later.
                passportData = null
                if (retryCount > 3) {
                    LogUtils.e(logTag, "任务失败")
                    SocketManager.SocketClose()
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    return@Runnable
                }
                retryCount++
                LogUtils.i(logTag, "socket开启")
                // With an empty token or a login older than 5 minutes, the socket is reopened and
                // onSocketOK continues the flow; otherwise the chip is read at once.
                if (SpManager.token == "" || System.currentTimeMillis() - lastLoginTime > (1000 * 60 * 5)) {
                    // 如果sp中无token或登录已超时 则重新开启socket
                    SpManager.token = ""
                    // Registers this object as the listener, so the outcome returns through the
                    // onSocket callbacks.
                    SocketManager.SocketOpen(this)
                } else {
                    // 带入token后解析
                    readPassportChip()
                }
            } catch (e: Exception) {
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e(logTag, "未知异常" + e.message)
            }
        })
    }


    override fun readCardStop() {
    }


    /**
     * 初始化
     *
     * @param [context] 上下文
     * @param [appid]   Appid
     * @param initListener 初始化回调
     */
    override fun readCardInitNFCAndUSB(
        context: Context, appid: String, ip: String, port: Int, initListener: InitListener
    ) {
        // Fails when no device id is available; otherwise it saves the settings and clears the
        // token, so the first read registers again.
        val deviceId = DevicesUtils.getDeviceId(context)
        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        } else {
            // The server address is replaced only when both ip and port are given.
            if (ip.isNotEmpty() && port != 0) {
                Constant.SOCKETIP = ip
                Constant.PORT = port
                SpManager.serviceIp = ip
                SpManager.servicePort = port
            }
            //初始化变量
            SpManager.token = ""
            // Built as appid, "nfc" and deviceId joined by '&', for example "abc&nfc&123".
            Constant.SNH = "$appid&nfc&$deviceId"
            SpManager.SNH = Constant.SNH
            SpManager.appid = appid
            SpManager.deviceId = deviceId
            initListener.onResponse(StatusCode.ININ_OK.code)
        }
    }


    /**
     * Can be called from any thread; code and text are packed into a Bundle and handled on the
     * main looper.
     */
    fun sendReadCardMsg(code: Int, msg: String) {
        LogUtils.i(logTag, "------------状态信息：$msg")
        val message = Message.obtain()
        message.what = CODE_READCARD_STATUS_MSG
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", msg)
        message.data = bundle
        handler.sendMessage(message)
    }


    fun readPassportChip() {
        try {
            val iso = IsoDep.get(nfcIntent?.getParcelableExtra(NfcAdapter.EXTRA_TAG))
            // Allows up to 10000 ms for chip I/O before it times out.
            iso.timeout = 10000
            EPassportUtil.startReadTask(
                iso, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, Constant.isPassportPhoto, object : EPassportCallback {
                    override fun logCat(tag: String, msg: String) {
                        LogUtils.i(tag, msg)
                    }

                    override fun result(passport: EPassport?) {
                        // A null result counts as a decode failure and retries, which uses up one
                        // of the retryCount attempts.
                        if (passport == null) {
                            sendReadCardMsg(StatusCode.READCARD_READING.code, "解码异常，重试中")
                            submitReadTask(true)
                            return
                        }
                        // Copies the chip fields into passportData, which becomes the cache for a
                        // later call with the same keys.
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
                        // The socket is closed before success is reported.
                        SocketManager.SocketClose()
                        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        handler.sendEmptyMessage(CODE_READPASSPORT_SUCCESS)
                    }
                }
            )
        } catch (e: Exception) {
            // Exceptions while opening or reading the chip also trigger a retry, so they count
            // against the same limit.
            LogUtils.e(logTag, "解码异常:1 ---> ${e.message}")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "解码异常，重试中")
            submitReadTask(true)
        }
    }


    //region Socket数据回调
    override fun onSocketWriteError() {
        // Each socket failure reports a status and retries through the shared retry counter.
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket写入异常,重试中")
        submitReadTask(true)
    }

    override fun onSocketReadError() {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket读取异常")
        submitReadTask(true)

    }

    override fun onSocketError(msg: Int) {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket异常,重试中")
        submitReadTask(true)
    }

    /**
     * When called from submitReadTask, the token was just cleared, so registration runs; if the
     * token is present, regSuccess stays true and the read goes ahead.
     */
    override fun onSocketOK() {
        var regSuccess = true
        var regErrorMsg = ""
        // 无token时先注册
        if (SpManager.token.isEmpty()) {
            SocketManager.SocketWriteMsg(SocketSendData.cmdRegist(SpManager.deviceId, ""))
            SocketManager.socketRegistReadMsg().let {
                regSuccess = it.first
                // Takes the second value of the registration reply as the error text shown when
                // registration fails.
                regErrorMsg = it.second as String
            }
        }
        if (regSuccess) {
            //登录成功
            lastLoginTime = System.currentTimeMillis()
            readPassportChip()
        } else {
            SocketManager.SocketClose()
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败，" + regErrorMsg)
        }
    }
    //endregion
}

/**
 * Message codes for the main-thread handler; each value must differ so the when can tell them
 * apart.
 */
private const val CODE_READCARD_SUCCESS = 1002
private const val CODE_READCARD_FAIL = 1003
private const val CODE_READCARD_STATUS_MSG = 1005
private const val CODE_READPASSPORT_SUCCESS = 1001
