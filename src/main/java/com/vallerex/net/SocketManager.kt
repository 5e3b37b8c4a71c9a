/*
 * Keeps one line-based TCP connection to a card-reading service, plus a pool of server addresses
 * to fall back on. SocketOpen connects to the address stored in SpManager and sets up the shared
 * PrintWriter and BufferedReader. The write methods send single lines, and each read method takes
 * one line through readLine and turns it into a RepSocketData, gzip-decoded IdCardData or a status
 * Pair. When a connect fails, switchIp marks the current address unusable and stores the next
 * address by priority in SpManager, so the next SocketOpen targets it. Socket, streams and
 * listener are singleton state, so SocketOpen must run before any write or read.
 */
package com.vallerex.net

import android.os.Handler
import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.bean.IpPoolBean
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.ResultSocketData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.GzipUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object SocketManager {

    private val TAG = "SocketManager"
    /**
     * Candidate servers. A lower priority is preferred by switchIp, and insertion order matters
     * because switchIp falls back to the first entry once every address has been marked unusable.
     */
    private val ipPool = mutableListOf<IpPoolBean>()
    private var socket: Socket? = null
    private var writer: PrintWriter? = null
    private var reader: BufferedReader? = null
    private var listener: SocketDataListener? = null
    /**
     * Pending background job. SocketLastWriteMsg and socketReadMsg cancel it with interruption
     * while it is still running, before they touch the stream.
     */
    private var task: Future<*>? = null
    /**
     * Bound to the main looper; SocketClose drops every pending callback and message posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The two built-in entries get priorities 100 and 101, so switchIp's ascending sort ranks the
     * first one ahead of the second.
     */
    init {
        // 默认服务器地址
        ipPool.add(IpPoolBean("primary.server.example", 9999, 100))
        ipPool.add(IpPoolBean("backup.server.example", 9999, 101))
    }

    /**
     * 添加IP和端口
     */
    fun addIpAndPort(ip: String, port: Int, priority: Int = ipPool.size + 100) {
        // The default priority is ipPool.size + 100, so with only the two built-in entries a third
        // address gets 102 and ranks after them. An empty ip or a port of zero or less is ignored.
        // A pair already in the pool is left as it is, keeping its original priority and
        // availability flag.
        try {
            if (ip.isNotEmpty() && port > 0) {
                val existingIpPort = ipPool.find { it.ip == ip && it.port == port }
                if (existingIpPort == null) {
                    ipPool.add(IpPoolBean(ip, port, priority))
                    LogUtils.d(TAG, "添加服务地址： " + " 服务器ip: " + ip + "  服务器port" + port)
                }
            }
        } catch (e: Exception) {
            // 忽略异常
        }
    }

    /**
     * 删除IP和端口
     */
    fun removeIpAndPort(ip: String, port: Int) {
        try {
            // Matches on ip and port together; a pair that is not in the pool is a no-op.
            val existingIpPort = ipPool.find { it.ip == ip && it.port == port }
            if (existingIpPort != null) {
                ipPool.remove(existingIpPort)
            }
        } catch (e: Exception) {
            // 忽略异常
        }
    }

    /**
     * 打开SOCKET连接
     */
    fun SocketOpen(socketDataListener: SocketDataListener) {
        // Stored before connecting so that onSocketError can reach the caller when the connect
        // fails.
        listener = socketDataListener
        try {
            // Reopening closes the previous socket and its streams first, so only one connection
            // is live at a time.
            if (socket != null) {
                SocketClose()
            }
            socket = Socket()
            val mIp = SpManager.serviceIp
            val mPort = SpManager.servicePort
            LogUtils.d(TAG, "服务器ip: " + mIp + "  服务器port" + mPort)
            // The connect waits up to 5000 ms. The 3000 ms soTimeout makes every later readLine
            // throw SocketTimeoutException after 3 s without data.
            socket?.connect(InetSocketAddress(mIp, mPort), 5000)
            socket?.soTimeout = 3000
            // Incoming text is decoded as UTF-8. The writer has no charset given, so it uses the
            // platform default, and autoflush is on for println.
            reader = BufferedReader(InputStreamReader(socket?.getInputStream(), "UTF-8"))
            writer = PrintWriter(BufferedWriter(OutputStreamWriter(socket?.getOutputStream())), true)
            LogUtils.i(TAG, "socket连接成功")
            listener?.onSocketOK()
        } catch (e: Exception) {
            LogUtils.e(TAG, "socket创建失败：" + e.message)
            // 切换备用ip和端口，下次使用备用服务器
            try {
                // Switching here changes the address in SpManager, so the next SocketOpen tries
                // another server. The error is reported to the listener only after the switch.
                switchIp()
            } catch (e1: Exception) {
                LogUtils.e(TAG, "切换备用服务异常：" + e1.message)
            }
            listener?.onSocketError(StatusCode.SOCKET_SYS_CODE.code)
        }
    }

    /**
     * 发送消息
     */
    @Synchronized
    fun SocketWriteMsg(string: String) {
        // Shares the object's monitor with SocketClose, so a write cannot interleave with closing.
        // Each message ends with a line break because the server side is read line by line. If
        // SocketOpen never succeeded, writer is null, nothing is sent and no error is reported.
        try {
            writer?.println(string)
            writer?.flush()
            // PrintWriter keeps its I/O errors to itself; checkError reports them.
            if (writer?.checkError() == true) throw IOException("socket write failed")
        } catch (e: IOException) {
            e.printStackTrace()
            listener?.onSocketWriteError()
            LogUtils.e(TAG, "fun SocketWriteMsg(string: String)"+"发信息异常：" + e.message)
        }
    }

    /**
     * 发送消息，并且不读取返回数据
     */
    fun SocketLastWriteMsg(string: String) {
        // Same send path as SocketWriteMsg, except that any pending task is cancelled first.
        if (task != null && !task!!.isDone) {
            task!!.cancel(true)
        }
        try {
            writer?.println(string)
            writer?.flush()
            if (writer?.checkError() == true) throw IOException("socket write failed")
        } catch (e: IOException) {
            e.printStackTrace()
            LogUtils.e(TAG, "fun SocketLastWriteMsg(string: String)"+"发信息异常：" + e.message)
            listener?.onSocketWriteError()
        }
    }

    /**
     * 读取消息
     */
    fun socketReadMsg(string: String): RepSocketData? {
        if (task != null && !task!!.isDone) {
            task!!.cancel(true)
        }
        try {
            // Reads exactly one line. A reply that is not valid JSON comes back as null from
            // parseRepSocketData. A timeout or closed stream goes to onSocketReadError, and the
            // method then returns null.
            var readerStr = readResponse(0)
            LogUtils.i(TAG, "$string 读取信息结束: $readerStr")
            return parseRepSocketData(readerStr)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e(TAG, "fun socketReadMsg(string: String)"+"读取信息异常：，${e.message}")
            listener?.onSocketReadError()
        }
        return null
    }

    /**
     * Socket读取DN信息
     */
    fun socketReadDnMsg(): RepSocketData? {
        try {
            var message = readResponse(0)
            // A line with this prefix is treated as a gzip-compressed card payload. It is wrapped
            // as a success with code "00" and empty msg and type, and the card inside may still be
            // null if decoding fails.
            if (message.startsWith("H4sI")) {
                LogUtils.i(TAG, "socket读取了缓存数据")
                val idCardData = decodeGzipIdCard(message)
                return RepSocketData(null, idCardData, "", true, "", "00")
            }
            LogUtils.i(TAG, "socket读取DN信息-->: $message")
            return parseRepSocketData(message)
        } catch (e: IOException) {
            LogUtils.e(TAG, "socket读取DN信息异常：" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }

    /**
     * 读取最后信息结果
     */
    fun socketReadLastMsg(): IdCardData? {
        try {
            // The line is expected to be gzip data. decodeGzipIdCard reports its own failures to
            // the listener and returns null.
            val responseLast = readResponse(1)
            return decodeGzipIdCard(responseLast)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e(TAG, "socket最后数据读取异常：" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }

    /**
     * 读取并丢弃指定次数的返回信息
     */
    fun socketReadNoResponse(count: Int = 1) {
        // Each pass consumes one line. Exceptions are not caught, so with count = 2 a timeout on
        // the second line aborts the loop and SocketTimeoutException reaches the caller.
        for (i in 0 until count) {
            readResponse(0)
        }
    }

    /**
     * 读取响应内容
     */
    private fun readResponse(step: Int): String {
        // Each call consumes exactly one line from the shared reader.
        return readLine()
    }

    /**
     * 读取单行内容
     */
    private fun readLine(): String {
        val resultLine: String
        try {
            // End of stream: the server closed the connection.
            resultLine = reader?.readLine() ?: throw IOException("socket closed by server")
        } catch (e: SocketTimeoutException) {
            // A timeout is logged and rethrown unchanged, so callers can still tell it apart from
            // other failures.
            LogUtils.i(TAG, "SocketTimeoutException：" + e.message)
            throw e
        } catch (e: Exception) {
            if (e.message?.lowercase()?.contains("close") == true) {
                // socket被关闭，此处不处理
            }
            // Every other failure, including the end-of-stream IOException above, is logged and
            // rethrown.
            LogUtils.i(TAG, "readByBufferedReader：" + e.message)
            throw e
        }
        return resultLine
    }

    /**
     * 读取注册登录结果
     */
    fun socketRegistReadMsg(): Pair<Boolean, String?> {
        // Success needs isSuccess and a non-null token. The token and the current time are then
        // saved in SpManager. An empty line, a parse failure or a read exception all end in the
        // default failure pair.
        try {
            val message = readResponse(0)
            LogUtils.i(TAG, "注册登录返回:$message")
            if (message.isNotEmpty()) {
                var resultSocketData: ResultSocketData? = null
                try {
                    resultSocketData = JsonUtils.gson.fromJson(message, ResultSocketData::class.java)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                }
                return if (resultSocketData != null && resultSocketData.isSuccess && resultSocketData.token != null) {
                    val token = resultSocketData.token!!
                    SpManager.token = token
                    SpManager.lastTokenTime = System.currentTimeMillis()
                    Pair(true, token)
                } else {
                    Pair(false, resultSocketData?.msg ?: "凭证获取失败")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "读取解析失败:" + e.message)
        }
        return Pair(false, "凭证获取失败")
    }


    /**
     * Socket读取返回结果
     */
    fun socketReadCodeMsg(): Pair<Boolean, String> {
        try {
            var responseRead = readResponse(0)

            LogUtils.i(TAG, "socket读取信息结束: $responseRead")

            if (responseRead.isNotEmpty()) {
                var resultSocketData: ResultSocketData? = null
                try {
                    resultSocketData = JsonUtils.gson.fromJson(responseRead, ResultSocketData::class.java)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                }

                // 清空注册时的Token
                if (resultSocketData != null) {
                    // The cached token is cleared whenever the server flags it expired, whether or
                    // not the response is a success.
                    if (resultSocketData.isTokenExpired) {
                        SpManager.token = ""
                        LogUtils.i(TAG, "token已过期，已清空缓存token")
                    }
                }

                // On success the server's msg is passed back. On failure the server's msg is used
                // if present, otherwise the default text.
                return if (resultSocketData != null && resultSocketData.isSuccess) {
                    Pair(true, resultSocketData.msg)
                } else {
                    val msg = resultSocketData?.msg ?: "socket读取数据失败"
                    Pair(false, msg)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "读取解析失败:" + e.message)
        }
        return Pair(false, "socket读取数据失败")
    }

    /**
     * 关闭socket连接
     */
    @Throws(IOException::class)
    @Synchronized
    fun SocketClose() {
        // Pending main-thread callbacks are dropped first. Then writer, reader and socket are
        // closed in that order, and each step runs only if that field is set.
        handler.removeCallbacksAndMessages(null)
        if (writer != null) {
            writer?.close()
        }
        if (reader != null) {
            reader?.close()
        }
        if (socket != null) {
            socket?.close()
        }
        socket = null
        writer = null
        LogUtils.i(TAG, "socket关闭成功")
    }

    /**
     * 解压并解析最终返回的身份证信息
     */
    private fun decodeGzipIdCard(gzipMsg: String): IdCardData? {
        var idCardData: IdCardData? = null
        try {
            // The whole line is decompressed and then parsed as JSON, and it is converted only
            // when isSuccess is true. A JSON parse failure yields null without notifying the
            // listener, while a decompression or conversion exception calls onSocketReadError.
            val responseJson = GzipUtils.uncompress(gzipMsg)
            var resultSocketData: ResultSocketData? = null
            try {
                resultSocketData = JsonUtils.gson.fromJson(responseJson, ResultSocketData::class.java)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
            }
            LogUtils.i(TAG, "socket最终返回信息解析 resultSocketData != null  :" + (resultSocketData != null))
            if (resultSocketData != null && resultSocketData.isSuccess) {
                idCardData = toIdCardData(resultSocketData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e(TAG, "socket最后数据读取异常：" + e.message)
            listener?.onSocketReadError()
        }
        return idCardData
    }

    /**
     * 解析返回的信息
     */
    private fun parseRepSocketData(resStr: String): RepSocketData? {
        // The reply is resolved in order: unparseable JSON gives null, then an expired token is
        // cleared, then card fields or encrypted data are handled. Card fields are checked before
        // data, so a reply carrying both returns only the card.
        var resultSocketData: ResultSocketData? = null
        try {
            resultSocketData = JsonUtils.gson.fromJson(resStr, ResultSocketData::class.java)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
        }

        // 清空注册时的Token
        if (resultSocketData != null) {
            if (resultSocketData.isTokenExpired) {
                SpManager.token = ""
                LogUtils.i(TAG, "token已过期，已清空缓存token")
            }
        }

        if (resultSocketData == null) {
            return null
        }

        if (resultSocketData != null) {
            if (resultSocketData.isSuccess) {
                if (resultSocketData.idCard != null || resultSocketData.gatCard != null || resultSocketData.yjzNewCard != null || resultSocketData.yjzOldCard != null) {
                    // 类型为身份证、港澳台居住证、新版永居证、2017版永居证信息，直接返回
                    return RepSocketData(
                        null,
                        toIdCardData(resultSocketData),
                        resultSocketData.msg,
                        resultSocketData.isSuccess,
                        resultSocketData.type ?: "",
                        resultSocketData.code)
                } else if (resultSocketData.data != null) {
                    // 解密数据
                    val result = NativeUtils.DecodeTea(resultSocketData.data)
                    // The data field is decrypted with NativeUtils.DecodeTea, and the result goes
                    // into the first slot with no card.
                    return RepSocketData(
                        result,
                        null,
                        resultSocketData.msg,
                        resultSocketData.isSuccess,
                        resultSocketData.type ?: "",
                        resultSocketData.code
                    )
                }
            }
        }

        // Reached for failed replies and for successful ones with neither card fields nor data.
        // The server's status fields are kept and both payloads are null.
        return RepSocketData(
            null,
            null,
            resultSocketData.msg,
            resultSocketData.isSuccess,
            resultSocketData.type ?: "",
            resultSocketData.code
        )
    }

    /**
     * 身份证 model 转换
     */
    private fun toIdCardData(resultSocketData: ResultSocketData?): IdCardData? {
        // data starts as an empty array, and a portrait is copied only when
        // Constant.decodeImageType is not NO_IMAGE. The card kinds are tried in a fixed order
        // (idCard, gatCard, yjzNewCard, yjzOldCard), and the first non-null one wins. A null
        // argument or any failure while building the result is logged and gives null.
        var data: ByteArray?
        try {
            // 不使用图片时为空数组，否则取出人像
            data = byteArrayOf()
            // Mainland ID card: the text fields are trimmed, the two empty-string slots are left
            // blank, and the type is CARD_IDCARD.
            if (resultSocketData!!.idCard != null) {
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    data = resultSocketData.idCard?.image ?: byteArrayOf()
                }
                resultSocketData.idCard?.let {
                    LogUtils.i(TAG, "socket最终返回身份证信息解析成功： ")
                    // 身份证
                    return IdCardData(
                        it.address.trim(),
                        it.birthday.trim(),
                        "",
                        it.endDate.trim(),
                        it.id.trim(),
                        data,
                        it.issue.trim(),
                        "",
                        it.name.trim(),
                        it.nation.trim(),
                        it.sex.trim(),
                        it.startDate.trim(),
                        StatusCode.CARD_IDCARD.code,
                        ""
                    )
                }
            } else if (resultSocketData.gatCard != null) {
                // The Hong Kong/Macao/Taiwan residence card adds cardType, plus passCheckId as
                // passportNo and issuesNumber as licensingAuthority, and its type is
                // CARD_IDCARD_GAT.
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    data = resultSocketData.gatCard?.image ?: byteArrayOf()
                }
                resultSocketData.gatCard?.let {
                    LogUtils.i(TAG, "socket最终返回港澳台居住证信息解析成功： ")
                    // 港澳台居住证
                    return IdCardData(
                        it.address.trim(),
                        it.birthday.trim(),
                        "",
                        it.endDate.trim(),
                        it.id.trim(),
                        data,
                        it.issue.trim(),
                        "",
                        it.name.trim(),
                        it.nation.trim(),
                        it.sex.trim(),
                        it.startDate.trim(),
                        StatusCode.CARD_IDCARD_GAT.code,
                        "",
                        it.cardType.trim(),
                        passportNo = it.passCheckId.trim(),
                        licensingAuthority = it.issuesNumber.trim()
                    )
                }
            } else if (resultSocketData.yjzNewCard != null) {
                // The new permanent residence card is built with named arguments, including
                // English name extension, renewal and historical numbers.
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    data = resultSocketData.yjzNewCard?.image ?: byteArrayOf()
                }
                resultSocketData.yjzNewCard?.let {
                    LogUtils.i(TAG, "socket最终返回现版永居证信息解析成功： ")
                    // 现版永居证
                    return IdCardData(
                        startDate = it.startDate.trim(),
                        birthday = it.birthday.trim(),
                        sex = it.sex.trim(),
                        nationlity = it.nationlity.trim(),
                        endDate = it.endDate.trim(),
                        cardType = it.cardType.trim(),
                        nameChinese = it.nameChinese.trim(),
                        nameEnglishAdd = it.nameEnglishAdd.trim(),
                        id = it.id.trim(),
                        renewalNumber = it.renewalNumber.trim(),
                        nameEnglish = it.nameEnglish.trim(),
                        historicalNumber = it.historicalNumber.trim(),
                        type = StatusCode.CARD_IDCARD_FOREIGN.code,
                        image = data
                    )
                }
            } else if (resultSocketData.yjzOldCard != null) {
                // The older permanent residence card shares CARD_IDCARD_FOREIGN with the new one.
                // It is told apart by cardVersion and issue being set instead of the renewal and
                // history fields.
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    data = resultSocketData.yjzOldCard?.image ?: byteArrayOf()
                }
                resultSocketData.yjzOldCard?.let {
                    LogUtils.i(TAG, "socket最终返回2017版永居证信息解析成功： ")
                    // 2017版永居证
                    return IdCardData(
                        startDate = it.startDate.trim(),
                        birthday = it.birthday.trim(),
                        sex = it.sex.trim(),
                        nationlity = it.nationlity.trim(),
                        endDate = it.endDate.trim(),
                        cardType = it.cardType.trim(),
                        nameChinese = it.nameChinese.trim(),
                        id = it.id.trim(),
                        nameEnglish = it.nameEnglish.trim(),
                        type = StatusCode.CARD_IDCARD_FOREIGN.code,
                        cardVersion = it.cardVersion.trim(),
                        issue = it.issue.trim(),
                        image = data
                    )
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "身份证数据解码失败：" + e.message)
        }
        return null
    }

    /**
     * Returns the pool itself rather than a copy, so later adds, removals and availability changes
     * show through.
     */
    fun getIpPortPool(): List<IpPoolBean> {
        return ipPool
    }

    /**
     * Sets the flag on every entry matching both ip and port.
     */
    fun setCanUseByIpAndPort(canUse: Boolean, ip: String, port: Int) {
        for (ipPortBean in ipPool) {
            if (ipPortBean.ip == ip && ipPortBean.port == port) {
                ipPortBean.isCanUse = canUse
            }
        }
    }

    fun setAllCanUse(canUse: Boolean) {
        for (ipPortBean in ipPool) {
            ipPortBean.isCanUse = canUse
        }
    }

    /**
     * 切换到备用服务器
     */
    fun switchIp() {
        // Example: pool A(100), B(101), currently on A. A is marked unusable, the candidates are
        // [B], and B is stored in SpManager. If B then fails, B is marked unusable and no
        // candidate is left, so every entry is reset to usable and the first entry, A, is chosen.
        // An empty pool makes first() throw, which is caught and logged. In every case the finally
        // block clears the cached token.
        try {

            LogUtils.d(TAG, "--------------开始切换备用服务器--------------")
            // 设置当前使用的ip地址和端口号
            val currentUseIp = SpManager.serviceIp
            val currentUsePort = SpManager.servicePort
            setCanUseByIpAndPort(false, currentUseIp, currentUsePort)

            val list = mutableListOf<IpPoolBean>()
            for (ipPortBean in ipPool) {
                if (ipPortBean.isCanUse) {
                    if (ipPortBean.ip == currentUseIp && ipPortBean.port == currentUsePort) {
                        // 排除当前正在使用的IP和端口
                        continue
                    }
                    list.add(ipPortBean)
                }
            }
            // 按照优先级，从小到大排序
            val listFilter = list.sortedBy { it.priority }
            if (listFilter.isNotEmpty()) {
                val ipPortBean = listFilter.first()
                // The chosen entry records when it was selected.
                ipPortBean.lastUseTime = System.currentTimeMillis()
                SpManager.serviceIp = ipPortBean.ip
                SpManager.servicePort = ipPortBean.port
                LogUtils.d(TAG, "切换服务器ip: " + ipPortBean.ip + "  服务器port" + ipPortBean.port)
            } else {
                // Once every address has been tried, all are made usable again and the cycle
                // restarts from the first inserted entry, not the lowest priority.
                setAllCanUse(true)
                LogUtils.d(TAG, "没有可用的备用服务器地址了,重置所有服务器地址为可用状态")
                val ipPortBean = ipPool.first()
                ipPortBean.lastUseTime = System.currentTimeMillis()
                SpManager.serviceIp = ipPortBean.ip
                SpManager.servicePort = ipPortBean.port
                LogUtils.d(TAG, "切换服务器ip: " + ipPortBean.ip + "  服务器port" + ipPortBean.port)
            }
        } catch (e: Exception) {
            LogUtils.d(TAG, "--------------切换备用服务器异常：" + e.message)
        }finally {
            // 切换服务IP,清空当前凭证Token
            SpManager.token = ""
        }
    }
}
