/*
 * Runs an NFC card read in which the card and a remote server trade data over a socket.
 * readCardStart looks at the tag's technologies. It then does one of three things: starts the NfcB
 * flow through openSocket(false), passes IsoDep tags to the other card readers, or reports the raw
 * tag id. openSocket works on the executor: it reads the UID, checks a cached result, and opens
 * the socket with this instance. firstLocalData, SecondData and writeServerDataToCard carry the DN
 * and server bytes to and from the card, and readCardSectors then reads sectors 3 to 6. Each local
 * or server failure calls openSocket(true), which retries without reading the UID again.
 */
package com.vallerex.local.nfc

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.SystemClock
import android.text.TextUtils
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
import com.vallerex.local.nfc.otherCard.LCTCardReader
import com.vallerex.local.nfc.otherCard.SHBZCardReader
import com.vallerex.local.nfc.otherCard.SimCardReader
import com.vallerex.net.SocketManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

class ReadCardNfc : ReadCardParent() {
    private val TAG = "ReadCardNfc"
    /**
     * Volatile because it is written in the executor task of openSocket and also in readCardStart
     * on the caller's thread.
     */
    @Volatile
    private var stopRead = false

    init {
        // Creating this reader switches the global read type to NFC for any code that reads
        // Constant.READCARD_TYPE.
        Constant.READCARD_TYPE = ReadCardType.NFC
    }


    /**
     * 第二次解码
     */
    override fun SecondData(data: RepSocketData?) {
        LogUtils.i(TAG, "当前解码进度===========================2===========================")
        try {
            // Copies size-4 bytes starting at index 3, so the first three bytes and the last byte
            // are dropped; a 10-byte reply gives bytes 3..8. A null data or a reply shorter than 4
            // bytes throws, and the catch below turns that into a retry.
            var socketRead = data?.data
            var sendData = ByteArray(socketRead!!.size - 4)
            System.arraycopy(socketRead, 3, sendData, 0, socketRead.size - 4)

            // A null card reply counts as a local failure: the caller is told reading continues,
            // and openSocket(true) restarts while keeping retryCount.
            val cardReply = NfcManager.writeMsg(sendData)
            if (cardReply == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }
            // Only the first 8 bytes of this reply are sent to the server, so a reply shorter than
            // 8 bytes throws in copyOfRange and leads to a retry.
            val internalAuthReply = NfcManager.writeMsg(NFcCmd.CMD_InternalAuthentic)
            if (internalAuthReply == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }

            // Payload layout: two zero bytes, the whole card reply, then bytes 0..7 of the
            // internal-authentication reply.
            SocketManager.SocketWriteMsg(
                ReadCardUtils.socketCmd(
                    1, byteArrayOf(0, 0)+cardReply+  internalAuthReply.copyOfRange(0,8)
                )!!
            )
            // A null reply from socketReadMsg is treated as a failed round and retried.
            val serverReply = SocketManager.socketReadMsg("BBB2")
            if (serverReply == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                openSocket(true)
                return
            }
            if (serverReply.success) {
                writeServerDataToCard(serverReply)
            } else {
                // Expired token, busy and timeout replies count as passing problems and are
                // retried; any other failure closes the socket and reports a final read failure.
                if (isTokenExpired(serverReply.msg) ||
                    isBusy(serverReply.msg) ||
                    isOutTime(serverReply.msg)
                ) {
                    openSocket(true)
                } else {
                    SocketManager.SocketClose()
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败，${serverReply.msg}")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:2" + e.message)
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }

    }

    /**
     *第三次解码
     */
    fun writeServerDataToCard(data: RepSocketData?) {
        LogUtils.i(TAG, "当前解码进度===========================3===========================")
        try {
            var socketRead = data?.data
            // Trims the frame the same way as SecondData: it drops the first three bytes and the
            // last one.
            var sendData = ByteArray(socketRead!!.size - 4)
            System.arraycopy(socketRead, 3, sendData, 0, socketRead.size - 4)
            val cardReply = NfcManager.writeMsg(sendData)
            if (cardReply == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }
            // The sector loops check decoding before each command, so clearing it elsewhere stops
            // the read between commands.
            decoding = true
            readCardSectors()
        } catch (e: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:3" + e.message)
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }

    }


    /**
     * 读卡扇区
     */
    fun readCardSectors() {
        LogUtils.i(TAG, "nfcReadMsg")
        // Sector i uses command row i-3 of CMD_READ_DATA, so sectors 3..6 map to rows 0..3.
        for (i in 3..6) {
            if (!decoding) {
                break
            }
            var comData: ByteArray? = null
            val cmdArray = NFcCmd.CMD_READ_DATA[i - 3]
            for (j in cmdArray.indices) {
                if (!decoding) {
                    break
                }
                // Each command is tried twice. If both return null, the inline run returns from
                // readCardSectors itself, and no later sector is read.
                val response = NfcManager.writeMsg(cmdArray.get(j)) ?: NfcManager.writeMsg(cmdArray.get(j)) ?: run {
                    sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通讯失败,重试中"+StatusCode.LOCAL_DATA_ERROR.code)
                    openSocket(true)
                    return
                }
                // With four commands in a row, comData ends as r1+r2+r3. If a row has only one
                // command, comData stays null.
                when (j) {
                    // 第一条指令的返回不参与拼接，之后的数据块依次相加
                    0 -> {}
                    1 -> comData = response
                    else -> comData = comData?.plus(response)
                }
            }
            // Each sector is stored in its inherited field and decoded right after it is read.
            // Sector 6 goes to fingerprintData.
            when (i) {
                3 -> {
                    sector3Data = comData
                    decodeSector(3)
                }

                4 ->{
                    sector4Data = comData
                    decodeSector(4)
                }

                5 ->{
                    sector5Data = comData
                    decodeSector(5)
                }

                6 ->{
                    fingerprintData = comData
                    decodeSector(6)
                }

            }

        }
    }


    /**
     * 请求DN码
     */
    override fun firstLocalData() {
        try {
            LogUtils.i(TAG, "当前解码进度===========================dn===========================")
            // The select command is retried once. Only if both attempts return null does the read
            // restart, and no status message is sent in that case.
            if (NfcManager.writeMsg(NFcCmd.CMD_SectorDN) == null &&
                NfcManager.writeMsg(NFcCmd.CMD_SectorDN) == null
            ) {
                openSocket(true)
                return
            }

            val localDnData = NfcManager.writeMsg(NFcCmd.CMD_READ_DN) ?: NfcManager.writeMsg(NFcCmd.CMD_READ_DN) ?: run {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                openSocket(true)
                return
            }
            // A DN made of zero bytes alone is rejected in the same way as a missing one.
            if (BytesUtils.isByteArrayAllZero(localDnData)) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                openSocket(true)
                return
            }
            // The hex form is kept in dn, and the raw bytes are wrapped as a socket command with
            // type -1 before decodeViaServer runs.
            dn = CodeUtil.bytesToHexString(localDnData)
            LogUtils.i(TAG, "dnData： $dn")
            pendingCmd = ReadCardUtils.socketCmd(-1, localDnData)

            decodeViaServer()
        } catch (e: Exception) {
            LogUtils.e(TAG, "服务器解码异常:1 ---> ${e.message}")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }
    }

    /**
     * 开启任务
     */
    override fun openSocket(isEmpty: Boolean) {
        // Cancels any unfinished earlier task with interruption and closes the socket, so the new
        // attempt starts with no open connection.
        autoReadTask?.let {
            if (!it.isDone) {
                it.cancel(true)
            }
        }
        SocketManager.SocketClose()
        // Only a fresh read resets startTime. Retries keep it, so distime covers the whole read,
        // retries included.
        if (!isEmpty) {
            startTime = SystemClock.elapsedRealtime()
        }

        autoReadTask = executor.submit(object : Runnable {
            override fun run() {
                try {
                    // Retries (isEmpty true) skip UID detection and reuse the uuid stored by the
                    // first attempt.
                    if (!isEmpty) {
                        sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        // First tries writeFirstMsg with the tag from the stored intent, then
                        // plain writeMsg. If both give null, it reports a find failure and then a
                        // read failure.
                        val uuid = NfcManager.writeFirstMsg(
                            intent?.getParcelableExtra(NfcAdapter.EXTRA_TAG),
                            NFcCmd.CMD_READ_UUID
                        ) ?: NfcManager.writeMsg(NFcCmd.CMD_READ_UUID) ?: run {
                            sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            SocketManager.SocketClose()
                            val uidFailure = StatusCode.READ_UID_FAILE
                            sendReadCardMsg(StatusCode.READCARD_FAILE.code, uidFailure.msg + uidFailure.code)
                            return
                        }
                        sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        this@ReadCardNfc.uuid = CodeUtil.bytesToHexString(uuid)
                        LogUtils.i(TAG, "uuidData： ${this@ReadCardNfc.uuid}")
                        sendReadCardMsg(StatusCode.READCARD_START.code, "读卡中...")
                    }
                    // Here uuid is the class's hex string, not the local bytes. On a cache hit no
                    // socket is opened: distime is filled, success is sent, and message 1001 goes
                    // to mainHandler.
                    if (Constant.isOpenLocalCache && uuid == cardData?.uuid) {
                        cardData?.distime =  SystemClock.elapsedRealtime()-startTime
                        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        mainHandler.sendEmptyMessage(1001)
                        stopRead = true
                        return
                    }
                    // Any cached result for another card is dropped, so it is not reused after
                    // this read.
                    cardData = null
                    // retryCount is reset to 0 per read, so the socket opens at most four times (0
                    // to 3) before giving up.
                    if (retryCount > 3) {
                        LogUtils.e(TAG, "任务失败")
                        SocketManager.SocketClose()
                        sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        return
                    }
                    retryCount++
                    LogUtils.i(TAG, "socket开启")
                    SocketManager.SocketOpen(this@ReadCardNfc)
                } catch (e: Exception) {
                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                    LogUtils.e(TAG, "未知异常" + e.message)
                }
            }
        })
    }


    /**
     * 初始化参数设置
     */
    override fun readCardInitNFCAndUSB(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // Without a device id nothing is stored, and the listener gets ININ_FAILE.
        val deviceId = DevicesUtils.getDeviceId(context)
        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The server address is replaced only when both ip and port are given. Otherwise the
        // values already in Constant and SpManager stay.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        // The token is cleared on every init. For appid "a1" and device "d9" the SNH becomes
        // "a1&nfc&d9".
        SpManager.token = ""
        Constant.SNH = "$appid&nfc&$deviceId"
        SpManager.SNH = Constant.SNH
        SpManager.appid = appid
        SpManager.deviceId = deviceId

        initListener.onResponse(StatusCode.ININ_OK.code)
    }

    override fun readCardStart(
        context: Context,
        intent: Intent,
        readCardListener: ReadCardListener
    ) {
        // If the intent has no tag, the method returns quietly and the listener is never called.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        val techList = tag.techList
        LogUtils.i(TAG, "NFC标签： " + JsonUtils.toJsonForGson(techList))
        // 判断是否支持 "android.nfc.tech.NfcB"
        if (techList?.contains("android.nfc.tech.NfcB") == true) {
            listener = readCardListener
            this.intent = intent
            LogUtils.isLogToFile(SpManager.isLogSaveFile,context)
            try {
                // Clears the per-read state (retryCount, pendingCmd, dn, uuid) so the new card
                // does not inherit values from the last read before openSocket(false).
                stopRead = false
                retryCount = 0
                LogUtils.i(TAG, "开启任务")
                if (!stopRead) {
                    pendingCmd = ""
                    retryCount = 0
                    dn = ""
                    uuid = ""
                    openSocket(false)
                }
            } catch (e: Exception) {
                SocketManager.SocketClose()
                sendReadCardMsg(
                    StatusCode.READCARD_FAILE.code,
                    StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code
                )
            }
        } else if (techList?.contains("android.nfc.tech.IsoDep") == true) {
            // Enabled readers are tried in order: LCT, then SB, then SIM. A true result from LCT
            // or SHBZ ends the method, and the SIM result is not checked.
            if(Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)){

                if (LCTCardReader.readLctCard(tag, readCardListener)) return
            }
            if(Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)){

                if(SHBZCardReader.selectCard(tag, readCardListener)) return
            }
            if(Constant.hasEnableCardScanType(EnableCardScanType.CARD_CMCC_SIM)){

                SimCardReader.load(tag, readCardListener)
            }

        } else if (techList?.contains("android.nfc.tech.NfcB") == false) {
            // Reached for tags that have neither NfcB nor IsoDep. Success is reported at once,
            // with the hex tag id as an IC card.
            val idByte: ByteArray = tag.id
            sendReadCardMsg(
                StatusCode.READCARD_SUCCESS.code,
                StatusCode.READCARD_SUCCESS.msg
            )
            readCardListener.onReadICCardSuccess(
                CodeUtil.bytesToHexString(idByte),
                StatusCode.CARD_IC.code
            )

            return
        }
    }

    override fun readCardStop() {

    }


}
