/*
 * Runs a card read in which sector data is sent to a server over a socket, and the decoded result
 * is handed to a listener on the main thread. Worker-thread methods write commands through
 * SocketManager and block on its replies. Each failure reports a status and calls openSocket(true)
 * to start over, and each success ends in finishCardRead. finishCardRead clears the sector
 * buffers, builds the bitmap, closes the socket and posts message 1001. The handler for 1001
 * either delivers the plain data or encrypts it. Subclasses supply openSocket, autoReadCard,
 * firstLocalData, SecondData and voice, which are empty here.
 */
package com.vallerex.local

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import com.vallerex.bean.EncryptedData
import com.vallerex.bean.IdCardData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.encryption.sm2.SM2Util
import com.vallerex.encryption.sm4.SM4Util
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.net.SocketManager
import com.vallerex.net.SocketSendData
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

open class ReadCardParent : INSdk, SocketDataListener {

    /**
     * Receives every callback from mainHandler. Because all calls use ?., a null listener silently
     * drops results and status messages.
     */
    var listener: ReadCardListener? = null
    /**
     * Holds the last decoded result. It is set by finishCardRead and set back to null when photo
     * parsing fails. The 1001 handler reads it at the moment the message runs, not when the
     * message was posted.
     */
    var cardData: IdCardData? = null
    @Volatile               // 保证多线程可见
    var status = 0
    var icCode = 0
    @Volatile
    var startTime: Long = 0
    @Volatile
    var retryCount = 0

    @Volatile
    var autoReadTask: Future<*>? = null

    /**
     * Chooses what happens after a read ends. With false, autoReadCard is called to continue. With
     * true, only ready is set back to true.
     */
    var manualMode = false

    /**
     * Payloads picked by decodeSector for indices 3, 4 and 5. fingerprintData serves index 6 and
     * decodeFingerprint. finishCardRead nulls all four.
     */
    var sector3Data: ByteArray? = null
    var sector4Data: ByteArray? = null
    var sector5Data: ByteArray? = null
    var fingerprintData: ByteArray? = null

    // 是否需要解码
    @Volatile
    var decoding = false
    var intent: Intent? = null
    var readFinishTime = 0L
    val tag: String = ReadCardParent::class.simpleName ?: "ReadCardParent"
    /**
     * dn and uuid are copied into the result by finishCardRead. uuid is also sent to the listener
     * by message 1004.
     */
    var dn = ""
    var uuid = ""
    /**
     * The command that decodeViaServer sends. If it is null or empty, that method returns without
     * touching the socket.
     */
    var pendingCmd: String? = ""
    /**
     * Has a single worker thread, so submitted tasks run one after another in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()


    @Volatile
    var ready = true

    /**
     * Bound to the main looper, so all listener callbacks run on the UI thread. Messages 1002 and
     * 1003 are posted as delayed timeouts around blocking socket reads and removed once the read
     * returns, so they close the socket only if a read is still pending.
     */
    val mainHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            1001 -> {
                cardData?.let {
                    LogUtils.i(
                        "STEPTIME",
                        "证件号：${TurnsUtils.getIDCardShort(it.id)} ，头像bitmap是否正常：${it.bitmap != null}, 总耗时：${it.distime}ms")
                    // 数据加密
                    val sm2PublicKey = Constant.sm2PublicKey
                    // A key that is empty or of any other size sends the result to the listener
                    // unencrypted.
                    if (sm2PublicKey.isEmpty() || sm2PublicKey.size != 64) {
                        listener?.onReadIDCardSuccess(it)
                    } else {
                        try {
                            val sm4Key = SM4Util.createSM4Key()
                            val baos = ByteArrayOutputStream()
                            // The copy gets PNG bytes in image and a null bitmap. Because the
                            // original's fields are not changed, it keeps its bitmap for
                            // idCardPhoto below.
                            val idCardData = it.copy()
                            it.bitmap?.compress(Bitmap.CompressFormat.PNG, 100, baos)
                            idCardData.image = baos.toByteArray()
                            idCardData.bitmap = null
                            baos.close()

                            val dataJson = try {
                                JsonUtils.gson.toJson(idCardData)
                            } catch (e: Exception) {
                                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                                ""
                            }

                            val plainText = dataJson.toByteArray(Charsets.UTF_8)
                            val sm4Data = SM4Util.encrypt(plainText, sm4Key, sm4Key)

                            // Only the random SM4 key is encrypted with the SM2 public key. The
                            // listener receives the SM4 ciphertext together with that wrapped key.
                            val encryptedKey = SM2Util.encrypt(Constant.sm2PublicKey, sm4Key)

                            listener?.onEncryptedData(
                                EncryptedData(
                                    sm4Data,
                                    encryptedKey
                                )
                            )
                        } catch (e: Exception) {
                            // An encryption error is reported as a read failure, yet idCardPhoto
                            // below still runs with the original data.
                            LogUtils.e("readcard", "---------------------------数据加密异常：${e.message}")
                            listener?.onReadCardState(StatusCode.READCARD_FAILE.code, "数据加密异常")
                        }

                    }
                    // Runs after either branch and after an encryption exception.
                    ReadCardUtils.idCardPhoto(it, listener)
                }
            }
            // Timeout messages posted by decodeViaServer (1003) and decodeFingerprint (1002). They
            // reach this point only if not removed in time.
            1002, 1003 -> {
                LogUtils.i("readcard", "读卡关闭")
                SocketManager.SocketClose()
            }
            1004 -> {
                LogUtils.i("readcard", "ic寻卡成功：$uuid")
                listener?.onReadICCardSuccess(uuid, icCode)
            }
            1005 ->{
                // Unpacks the bundle built by sendReadCardMsg.
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                listener?.onReadCardState(code, str)
            }

        }

        // Returning true marks the message as handled.
        true
    })


    override fun getBLEVoltage(callBack: ((String) -> Unit)) {
        super.getBLEVoltage(callBack)
    }

    override fun isStopReadCard(): Boolean {
        return super.isStopReadCard()
    }

    /**
     * Reports a retry and reopens the socket. Nothing here limits how many times this repeats.
     */
    override fun onSocketError(errorCode: Int) {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "服务连接失败,重试中")
        openSocket(true)
    }

    override fun onSocketOK() {
        // reg is a Pair of (success, message). With a stored token, registration is skipped and
        // treated as successful.
        val reg   = if (SpManager.token.isEmpty()) {
                // 没有 token，先注册
                SocketManager.SocketWriteMsg(SocketSendData.cmdRegist(SpManager.deviceId))
                // Blocks until the registration reply arrives.
                SocketManager.socketRegistReadMsg()
        } else {
                Pair(true,"")
         }

         if (reg.first) {
            // 注册成功
            firstLocalData()
         } else {
            // A registration failure is final for this read. The socket is closed, failure is
            // reported, and the next step depends on manualMode, as in decodeViaServer.
            SocketManager.SocketClose()
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败，${reg.second}")
            if (!manualMode) {
                autoReadCard()
            } else {
                ready = true
            }
        }
    }


    override fun onSocketReadError() {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket读取失败")
    }

    override fun onSocketWriteError() {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket写入失败,重试中")
        openSocket(true)
    }

    override fun readCardInitNFCAndUSB(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        super.readCardInitNFCAndUSB(context, appid, ip, port, initListener)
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

    override fun readCardOnceStart(context: Context, readCardListener: ReadCardListener) {
        super.readCardOnceStart(context, readCardListener)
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
        super.readPassportStart(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
    }

    override fun readReSet() {
        super.readReSet()
    }

    /**
     * Safe to call from worker threads because it only posts message 1005. The listener receives
     * onReadCardState with code and text on the main thread.
     */
    open fun sendReadCardMsg(code: Int, string: String) {
        LogUtils.i(tag, "------------状态信息：$string")
        val msg = Message.obtain()
        msg.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", string)
        msg.data = bundle
        mainHandler.sendMessage(msg)
    }

    override fun serialPortError() {
        super.serialPortError()
    }

    override fun serialPortOpenReadCard() {
        super.serialPortOpenReadCard()
    }

    override fun usbOpenReadCard() {
        super.usbOpenReadCard()
    }

    override fun readCardStop() {
    }

    open fun autoReadCard() {

    }
    open fun voice() {

    }

    open fun firstLocalData() {
    }

    open fun SecondData(data: RepSocketData?) {

    }

    /**
     * Every failure path in this class calls this with true to restart the exchange.
     */
    open fun openSocket(isTokenExpire: Boolean) { }

    /**
     * 解码扇区数据
     * @param index 扇区索引
     */
    fun decodeSector(index: Int) {
        if (!decoding) return
        LogUtils.i(
            "readcard",
            "当前解码进度===========================${index + 1}==========================="
        )
        try {
            if (decoding) {
                // An index outside 3 to 6, or a null or empty payload, yields null here.
                val sectorData = when {
                    index == 3 && sector3Data?.isNotEmpty() == true -> {
                        sector3Data
                    }

                    index == 4 && sector4Data?.isNotEmpty() == true -> {
                        sector4Data
                    }

                    index == 5 && sector5Data?.isNotEmpty() == true -> {
                        sector5Data
                    }

                    // Index 6 hands over to decodeFingerprint, which reads its own replies, so
                    // this method returns without reading an ack.
                    index == 6 && fingerprintData?.isNotEmpty() == true -> {
                        decodeFingerprint()
                        return
                    }
                    else -> null
                }
                // An all-zero payload stops this pass and restarts the exchange instead of sending
                // it.
                if (BytesUtils.isByteArrayAllZero(sectorData)) {
                    decoding = false
                    LogUtils.e(
                        "readcard",
                        "---------------------------扇区数据为空或者0:${index + 1}"
                    )
                    sendReadCardMsg(StatusCode.READCARD_READING.code, "扇区数据为空或者0，重试中")
                    openSocket(true)
                    return
                }
                // Sends the sector and blocks for the ack, a Pair of (ok, message). An empty
                // message is replaced by a generic retry text.
                SocketManager.SocketWriteMsg(ReadCardUtils.socketCmd(index, sectorData!!)!!)
                val ack = SocketManager.socketReadCodeMsg()
                if (!ack.first) {
                    decoding = false
                    val msg = ack.second
                    sendReadCardMsg(
                        StatusCode.READCARD_READING.code,
                        if (msg.isEmpty()) "解码异常，重试中" else msg
                    )
                    openSocket(true)
                    return
                }
            }
        } catch (e: Exception) {
            // Any exception, including a null from the !! assertions above, also clears decoding
            // and restarts.
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常:${index + 1}"
            )
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            decoding = false
            openSocket(true)
        }
    }

    /**
     *   服务端解码
     */
    fun decodeViaServer() {
        try {
            LogUtils.i(
                "readcard",
                "当前解码进度===========================0==========================="
            )
            // TextUtils.isEmpty treats null and "" alike.
            if (TextUtils.isEmpty(pendingCmd)) {
                return
            }
            LogUtils.i(
                "readcard",
                "当前解码进度===========================1==========================="
            )
            SocketManager.SocketWriteMsg(pendingCmd!!)
            // If socketReadDnMsg is still blocked after 2000 ms, the 1003 handler closes the
            // socket. The removal right after the read stops a late close.
            mainHandler.sendEmptyMessageDelayed(1003, 1000 * 2)
            val dnReply = SocketManager.socketReadDnMsg()
            mainHandler.removeMessages(1003)

            if (dnReply == null) {
                LogUtils.i(
                    "readcard",
                    "---------------------------服务器  解码异常:1"
                )
                sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                openSocket(true)
                return
            }

            // 缓存命中直接就是最终数据
            val cached = dnReply.idCard
            // A cached reply already holds the final card data, so SecondData is skipped.
            if (cached != null) {
                LogUtils.i("readcard", "缓存返回的信息")
                finishCardRead(cached)
                return
            }
            if (!dnReply.success) {
                // Token expiry, busy and timeout messages are retried via openSocket. Any other
                // failure message ends the read.
                if (isTokenExpired(dnReply.msg) || isBusy(dnReply.msg) || isOutTime(
                        dnReply.msg
                    )
                ) {
                    openSocket(true)
                } else {
                    SocketManager.SocketClose()
                    sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败，${dnReply.msg}"
                    )
                    if (!manualMode) {
                        autoReadCard()
                    } else {
                        ready = true
                    }
                }
                return
            }
            // A successful reply without cached data continues in the subclass.
            SecondData(dnReply)
        } catch (e: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常:1"
            )
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            // The pending 1003 is removed here too, so it cannot close a socket opened later by
            // openSocket.
            mainHandler.removeMessages(1003)
            openSocket(true)
        }
    }

    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        super.readCardStart(context, readCardListener)
    }

    /**
     * An all-zero fingerprint payload goes as index 7 and is answered by the final data directly.
     * Otherwise index 6 is sent, and an ack precedes the final data. Each blocking read has its
     * own 3000 ms 1002 timeout.
     */
    fun decodeFingerprint() {
        try {
            var data: IdCardData?
            if (BytesUtils.isByteArrayAllZero(fingerprintData)) {
                // 没有指纹信息
                LogUtils.i("readcard", "无指纹信息 -- ")
                SocketManager.SocketLastWriteMsg(ReadCardUtils.socketCmd(7, fingerprintData!!)!!)
                mainHandler.sendEmptyMessageDelayed(1002, 1000 * 3)
                data = SocketManager.socketReadLastMsg()
                mainHandler.removeMessages(1002)

                finishCardRead(data)
                return
            } else {
                SocketManager.SocketLastWriteMsg(ReadCardUtils.socketCmd(6, fingerprintData!!)!!)
                mainHandler.sendEmptyMessageDelayed(1002, 1000 * 3)
                val ack = SocketManager.socketReadCodeMsg()

                mainHandler.removeMessages(1002)
                // The first timeout is removed before the second is posted, so only one 1002 is
                // pending at a time.
                if (ack.first) {
                    mainHandler.sendEmptyMessageDelayed(1002, 1000 * 3)
                    data = SocketManager.socketReadLastMsg()
                    mainHandler.removeMessages(1002)
                    finishCardRead(data)
                    return
                } else {
                    LogUtils.i(
                        "readcard",
                        "---------------------------服务器  解码异常:7 "
                    )
                    sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                    openSocket(true)
                    return
                }
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常: 7")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            // Removes any pending 1002 so it cannot close a socket opened afterwards by
            // openSocket.
            mainHandler.removeMessages(1002)
            openSocket(true)
        }

    }

    fun finishCardRead(data: IdCardData?) {
        try {
            // A missing result is treated as a decode error and retried, not reported as a final
            // failure.
            if (data == null) {
                LogUtils.i(
                    "readcard",
                    "---------------------------服务器解码异常:"
                )
                sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常,重试中")
                openSocket(true)
                return
            }

            // Clears the payloads so that a later pass cannot resend this card's data.
            sector3Data = null
            sector4Data = null
            sector5Data = null
            fingerprintData = null
            cardData = data

            data.dn = dn
            cardData?.distime = (SystemClock.elapsedRealtime() - startTime)
            cardData?.uuid = uuid
            if (cardData?.image?.isNotEmpty() == true) {
                // SERVER_DECODE builds the bitmap with getBitmapNoDecode. Every other type uses
                // getBitmap.
                if (Constant.decodeImageType == DecodeImageType.SERVER_DECODE) {
                    cardData?.bitmap =
                        ImageUtil.getBitmapNoDecode(cardData?.image)
                } else {
                    cardData?.bitmap =
                        ImageUtil.getBitmap(cardData?.image)
                }
            } else {
                cardData?.bitmap = null
            }

            readFinishTime = SystemClock.elapsedRealtime()
            // The socket is closed before the result is delivered, on both the success and
            // photo-failure branches.
            SocketManager.SocketClose()

            // Unless the type is NO_IMAGE, a missing bitmap turns the read into a failure and
            // drops cardData, so 1001 is never posted. With NO_IMAGE, a read without a photo still
            // succeeds.
            if (Constant.decodeImageType != DecodeImageType.NO_IMAGE && cardData?.bitmap == null) {
                cardData = null
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败，照片解析错误")
            }else{
                sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                // The handler reads the cardData field later on the main thread. If another read
                // replaces the field before then, the newer data is what gets delivered.
                mainHandler.sendEmptyMessage(1001)
                voice()
                LogUtils.i("readcard", "解码完成：")
            }



            // Reached after both success and photo failure, so automatic mode always starts the
            // next read.
            if (!manualMode) {
                autoReadCard()
            }else{
                ready = true
            }


        } catch (e: Exception) {
            // Any exception ends this read as a failure with SOCKET_SYS_CODE appended, then
            // continues as on the normal path.
            SocketManager.SocketClose()
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
            if (!manualMode) {
                autoReadCard()
            }else{
                ready = true
            }
        }
    }

}
