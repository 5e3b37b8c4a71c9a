/*
 * Runs a card read on a Bluetooth reader, either a DK309 or a CSHT_BLE_02, by relaying data
 * between the device and a server over SocketManager. A start call clears ready and sets
 * manualMode: true for a single read, false for continuous reading. autoReadCard resets the
 * per-card state and calls openSocket, which finds a card on an executor task and then opens the
 * socket with this object. The server-driven steps then run in order: firstLocalData sends the DN,
 * SecondData and verifyAndStartRead each forward a server payload to the device, and
 * readCardBlocks reads four blocks. ready, decoding, status and uuid are shared state that every
 * step checks or resets, and any failure either retries through openSocket(true) or ends the read.
 */
package com.vallerex.local.ble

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
import com.vallerex.enums.BleDeviceType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.enums.StatusCode.CARD_IC
import com.vallerex.enums.StatusCode.CARD_LCT_NORMAL
import com.vallerex.enums.StatusCode.CARD_LCT_OLD
import com.vallerex.enums.StatusCode.CARD_LCT_STUDENT
import com.vallerex.enums.StatusCode.FIND_CARD_FAIL
import com.vallerex.enums.StatusCode.FIND_CARD_START
import com.vallerex.enums.StatusCode.FIND_CARD_SUCCESS
import com.vallerex.enums.StatusCode.ININ_OK
import com.vallerex.enums.StatusCode.READCARD_FAILE
import com.vallerex.enums.StatusCode.READCARD_READING
import com.vallerex.enums.StatusCode.READCARD_START
import com.vallerex.enums.StatusCode.READCARD_SUCCESS
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.BleFindCardListener
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ReadCardParent
import com.vallerex.net.SocketManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bluetooth card reader built on ReadCardParent. Its steps run on the executor task and on
 * whatever thread delivers the socket and device callbacks, and they coordinate only through the
 * shared fields.
 */
class ReadCardBle2 : ReadCardParent() {
    /**
     * Set only by onFindCard for cardKind 2 and cleared by autoReadCard, so each DK309 report lets
     * exactly one read through in continuous mode.
     */
    private var dk309FindCard = false;
    // The IC card last reported by the polling loop; it is not reported again while it stays on.
    private var lastIcUuid = ""

    /**
     * Marks the global reader type as BLE as soon as an instance is created.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.BLE
    }

    /**
     * Handles the server reply to the DN step. It forwards the payload to the device, collects two
     * device replies of at least 8 bytes each, and sends their first 8 bytes back to the server.
     */
    override fun SecondData(data: RepSocketData?) {
        LogUtils.i(
            tag, "当前解码进度===========================2==========================="
        )
        try {
            val serverData = data?.data
            // Keeps the payload without its first 3 bytes and its last byte, so a 20-byte payload
            // gives bytes 3 to 18 (16 bytes). A null payload or one shorter than 4 bytes throws
            // here and lands in the catch, which retries.
            val decodedData = ByteArray(serverData!!.size - 4)
            System.arraycopy(serverData, 3, decodedData, 0, decodedData.size)
            // The two device types need different prefixes: the DK309 wraps the payload in its
            // APDU header, and the CSHT_BLE_02 uses step 1 of CMD_USB_READ.
            if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
                Ble2Manager.init.sendData(LocalCmdBLE.DK3090_APDU_START + decodedData)
            } else if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType) {
                Ble2Manager.init.sendData(LocalCmdBLE.CMD_USB_READ[1] + decodedData)
            }
            // Waits up to 500 ms for the device's answer.
            val responseData = Ble2Manager.init.readDataSync(500)

            // 校验数据有效性
            if (responseData == null || responseData.size < 8) {
                sendReadCardMsg(
                    READCARD_READING.code,
                    "本地通信检查1失败," + "重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                openSocket(true)
                return
            }

            // Only the first 8 bytes of the first answer go to the server; any further bytes are
            // dropped.
            val first8Bytes = responseData.copyOfRange(0, 8)
            var secondResponse: ByteArray? = null

            // 步骤2: 根据设备类型发送不同的指令
            if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
                // The second device command is chosen by device type: internal authentication on a
                // DK309, a random-number request on a CSHT_BLE_02.
                Ble2Manager.init.sendData(LocalCmdBLE.DK3090_APDU_START + NFcCmd.CMD_InternalAuthentic)
            } else if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType) {
                Ble2Manager.init.sendData(LocalCmdBLE.CMD_RandomNum)
            }
            secondResponse = Ble2Manager.init.readDataSync(500)
            if (secondResponse == null || secondResponse.size < 8) {
                sendReadCardMsg(READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                openSocket(true)
                return
            }
            // Builds an 18-byte message: 2 zero bytes, then 8 bytes from each device answer.
            val firstFullData = byteArrayOf(0x00, 0x00) + first8Bytes + secondResponse.copyOfRange(0, 8)
            SocketManager.SocketWriteMsg(ReadCardUtils.socketCmd(1, firstFullData)!!)
            // Blocks until the server replies to the message just written.
            val serverReply = SocketManager.socketReadMsg("BBB2")

            if (serverReply == null) {
                sendReadCardMsg(READCARD_READING.code, "服务器解码失败2，重试中")
                openSocket(true)
                return
            }

            // 处理服务器响应（成功/重试/失败）
            if (serverReply.success) {
                // On success the reply carries the next payload, which goes to the device in step
                // 3.
                verifyAndStartRead(serverReply)
                return
            }
            val errorMsg = serverReply.msg
            // Expired-token, busy and timeout replies count as temporary and reopen the socket.
            // That uses one of the status attempts and skips the card search.
            if (isTokenExpired(errorMsg) || isBusy(errorMsg) || isOutTime(errorMsg)) {
                openSocket(true) // 需要重连
                return
            }

            // Any other server error ends this card. Continuous mode starts a new search, while a
            // single read stops with ready set so that a new start call is accepted.
            SocketManager.SocketClose()
            sendReadCardMsg(READCARD_FAILE.code, "读卡失败，" + serverReply.msg)
            if (!manualMode) {
                autoReadCard()
            } else {
                ready = true // 已初始化，可手动触发
            }
        } catch (exception: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:2")
            sendReadCardMsg(READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }
    }

    /**
     * Step 3: forwards the second server payload to the device using the same 3-byte and 1-byte
     * trim. Any non-null device answer, even an empty one, is enough to go on to the block reads.
     */
    fun verifyAndStartRead(data: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================3===========================")
        try {
            val serverData = data?.data
            val decodedData = ByteArray(serverData!!.size - 4)
            System.arraycopy(serverData, 3, decodedData, 0, decodedData.size)
            if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
                Ble2Manager.init.sendData(LocalCmdBLE.DK3090_APDU_START + decodedData)
            } else if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType) {
                // On a CSHT_BLE_02 this is step 2 of CMD_USB_READ. CMD_USB_READ is indexed by
                // step: 0 for the DN, 1 and 2 for the two server exchanges, and 3 to 6 for the
                // blocks.
                Ble2Manager.init.sendData(LocalCmdBLE.CMD_USB_READ[2] + decodedData)
            }
            val responseData = Ble2Manager.init.readDataSync(500)
            if (responseData == null) {
                sendReadCardMsg(
                    READCARD_READING.code,
                    "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                openSocket(true)
                return
            }
            // decoding must be true before readCardBlocks, because each block and each DK309
            // command checks it and stops once openSocket or readCardStop clears it.
            decoding = true
            readCardBlocks()
        } catch (exception: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:3")
            sendReadCardMsg(READCARD_READING.code, "服务器 解码异常，重试中")
            openSocket(true)
        }
    }

    /**
     * Starts the search for the next card. Every failure path in continuous mode calls it again,
     * and on a DK309 the gate below makes those calls wait for the next card report.
     */
    override fun autoReadCard() {
        // In continuous mode a DK309 only proceeds after onFindCard reports cardKind 2. The flag is
        // cleared on every call, so each report allows one run. A single read asks for the card.
        if (Ble2Manager.mBleDeviceType == BleDeviceType.DK309 && !manualMode) {
            if (!dk309FindCard) {
                return;
            }
        }
        // Clearing the flag here also applies to single reads, so an earlier report cannot carry
        // over into a later continuous run.
        dk309FindCard = false;
        LogUtils.i(tag, "开启任务")
        try {
            // ready being true means reading was stopped, so a pending continuation does nothing
            // after readCardStop or readCardDestory.
            if (ready) return
            // Clears the per-card state. Because status returns to 0, each card gets a fresh
            // budget of socket attempts in openSocket.
            pendingCmd = ""
            status = 0
            retryCount = 0
            dn = ""
            uuid = ""
            openSocket(false)
        } catch (exception: Exception) {
            sendReadCardMsg(READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e(tag, "寻卡未知异常" + exception.message)
            autoReadCard()
        }
    }

    /**
     * Restarts the search with a fresh retry count. It does nothing when no listener is
     * registered, for example after readCardStop's posted clear has run.
     */
    fun restartReadCard() {
        // On a DK309 in continuous mode the call still reaches autoReadCard's gate, so nothing
        // runs until the device reports a card.
        if (listener == null) return
        sendReadCardMsg(READCARD_READING.code, "开启读卡")
        retryCount = 0
        autoReadCard()
    }

    /**
     * Reads blocks 3 to 6 in order, stores each in its field and passes it to decodeSector with
     * its number. It stops early if decoding is cleared between blocks.
     */
    fun readCardBlocks() {
        // 循环读取4个区块
        for (usbCmd in 3..6) {
            LogUtils.i(
                tag, "当前解码进度=========================== readUsbData: $usbCmd ======= readData: $decoding ===================="
            )
            // decoding is cleared from other threads by openSocket and readCardStop; this check is
            // how the loop notices.
            if (!decoding) break

            var readCardData: ByteArray? = null

            // 处理 DK309 设备
            if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
                // Each DK309 block has its own row of commands in DK3090_CMD_READ_DATA, found at
                // index usbCmd minus 3, so block 3 uses row 0.
                val eachCount = LocalCmdBLE.DK3090_CMD_READ_DATA[usbCmd - 3].size
                val timeOut = 500L
                val gapTime = 5L
                // With a row of 4 commands the block becomes the answers to commands 2, 3 and 4
                // joined together. A row with a single command leaves the block null, and the read
                // then fails below.
                for (i in 0 until eachCount) {
                    if (decoding) {
                        // Each command waits up to 500 ms and uses a 5 ms gap passed to
                        // readDataSync.
                        Ble2Manager.init.sendData(LocalCmdBLE.DK3090_APDU_START + LocalCmdBLE.DK3090_CMD_READ_DATA[usbCmd - 3][i])
                        val responseData = Ble2Manager.init.readDataSync(timeOut, gapTime)
                        if (responseData == null) {
                            sendReadCardMsg(
                                READCARD_READING.code,
                                "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                            )
                            // A single missing DK309 answer retries through openSocket, unlike a
                            // null block below, which ends the read.
                            decoding = false
                            openSocket(true)
                            return
                        }
                        // The first response is discarded
                        if (i == 0) continue
                        // The second response starts the block data
                        if (i == 1) {
                            readCardData = responseData
                            continue
                        }
                        // Append the remaining responses
                        if (readCardData != null) {
                            readCardData = readCardData + responseData
                        }
                    }
                }
            }
            // 处理 CSHT_BLE_02 设备
            else if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType) {
                // The CSHT_BLE_02 reads the whole block through ReadCardUtils using step usbCmd of
                // CMD_USB_READ.
                readCardData = ReadCardUtils.localCmdBLE(
                    0, usbCmd, LocalCmdBLE.CMD_USB_READ[usbCmd]
                )
            }

            // 校验数据有效性
            if (readCardData == null) {
                // A missing block is not retried. Continuous mode searches again, and a single
                // read stops.
                sendReadCardMsg(READCARD_FAILE.code, "本地通信异常，读卡结束" + StatusCode.LOCAL_DATA_ERROR.code)
                if (!manualMode) autoReadCard() else ready = true
                return
            }

            // 保存并解码当前区块
            when (usbCmd) {
                // Blocks 3, 4 and 5 fill the sector fields, and block 6 fills fingerprintData.
                3 -> {
                    sector3Data = readCardData
                    decodeSector(3)
                }
                4 -> {
                    sector4Data = readCardData
                    decodeSector(4)
                }
                5 -> {
                    sector5Data = readCardData
                    decodeSector(5)
                }
                6 -> {
                    fingerprintData = readCardData
                    decodeSector(6)
                }
            }
        }
    }

    /**
     * Step 1, run once the socket is open: reads the card's 32-byte DN, keeps it as a hex string
     * in dn, and hands the socket command built from it to decodeViaServer.
     */
    override fun firstLocalData() {
        LogUtils.i(tag, "当前解码进度===========================dn===========================")

        try {
            // 获取 DN 数据
            if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
                // 发送获取扇区 DN 指令
                Ble2Manager.init.sendData(LocalCmdBLE.DK3090_APDU_START + NFcCmd.CMD_SectorDN)
                // The DK309 needs the sector-select command before the DN read. Its answer is only
                // checked for being present.
                var responseData = Ble2Manager.init.readDataSync(500)

                if (responseData == null) {
                    sendReadCardMsg(
                        READCARD_READING.code,
                        "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    openSocket(true)
                    return
                }

                // 发送读取 DN 数据指令
                Ble2Manager.init.sendData(LocalCmdBLE.DK3090_APDU_START + NFcCmd.CMD_READ_DN)
                responseData = Ble2Manager.init.readDataSync(500)

                // The DN must be exactly 32 bytes, which gives 64 hex characters in dn. Any other
                // length retries.
                if (responseData == null || responseData.size != 32) {
                    sendReadCardMsg(
                        READCARD_READING.code,
                        "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    openSocket(true)
                    return
                }

                // 验证数据有效性（不为全零）
                if (BytesUtils.isByteArrayAllZero(responseData)) {
                    sendReadCardMsg(READCARD_READING.code, "dn码失败，重试中")
                    openSocket(true)
                    return
                }

                // 转换为十六进制字符串并保存
                dn = CodeUtil.bytesToHexString(responseData)
                // The socket command is built from the raw bytes, not from the hex string.
                LogUtils.i(tag, "dnData： $dn")

                // 生成待发送的 socket 指令
                pendingCmd = ReadCardUtils.socketCmd(-1, responseData)
                // Only the DK309 branch rejects an all-zero DN; the CSHT_BLE_02 branch below
                // accepts any 32 bytes.
                decodeViaServer()
            }
            // 处理 CSHT_BLE_02 设备
            else if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType) {
                // The CSHT_BLE_02 fetches the DN with a single command, step 0 of CMD_USB_READ.
                Ble2Manager.init.sendData(LocalCmdBLE.CMD_USB_READ[0])
                val responseData = Ble2Manager.init.readDataSync(500)

                if (responseData == null || responseData.size != 32) {
                    sendReadCardMsg(
                        READCARD_READING.code,
                        "dn码失败，重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                    )
                    openSocket(true)
                    return
                }

                // Uses BytesUtils for the hex string, whereas the DK309 branch uses CodeUtil.
                dn = BytesUtils.bytesToHexString(responseData)
                LogUtils.i("readcard", "获取DN成功：$dn")

                pendingCmd = ReadCardUtils.socketCmd(-1, responseData)
                LogUtils.e(tag, "-------------------------socketDnCmd")
                decodeViaServer()
            }
        } catch (exception: Exception) {
            // Any exception in either branch, such as an error from the device call, is treated as
            // a temporary failure and retries.
            sendReadCardMsg(READCARD_READING.code, "服务器解码失败:1，重试中")
            openSocket(true)
        }
    }

    /**
     * Reports the battery voltage as a string through callBack. This happens only for a connected
     * DK309; for any other device or state the callback is not called.
     */
    @Synchronized
    override fun getBLEVoltage(callBack: (String) -> Unit) {
        // The command is sent on the calling thread, and the answer is awaited on the IO
        // dispatcher inside a coroutine.
        if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
            if (Ble2Manager.init.isConnect()) {
                Ble2Manager.init.sendData(LocalCmdBLE.DK3090_Battery_Voltage)
                RxLifeScope().launch(
                    block = {
                        val voltageData = withContext(Dispatchers.IO) { // 切到后台调度器读取
                            Ble2Manager.init.readDataSync(500)
                        }
                        if (voltageData == null || voltageData.isEmpty()) {
                            callBack("")
                        } else {
                            // 将原始字节转换为整数后除以 100，保留两位小数
                            val voltage =
                                BytesUtils.byte4ToInt(byteArrayOf(0x00, 0x00) + voltageData) / 100.0
                            // Two zero bytes are put in front so that byte4ToInt gets four bytes
                            // from a 2-byte answer. An integer of 375 then gives 3.75 before
                            // formatting. An empty or missing answer, or an error, gives an empty
                            // string.
                            callBack(TurnsUtils.keepTwoDecimalPlaces(voltage))
                        }
                    },
                    onError = {
                        callBack("")
                    }
                )

            }
        }
    }


    /**
     * true means the reader is idle or stopped.
     */
    override fun isStopReadCard(): Boolean {
        return ready
    }


    /**
     * Either starts a fresh card search (retry false) or reopens the socket for the same card
     * (retry true), on a new executor task. A retry skips the search and keeps startTime, so the
     * measured time covers every attempt.
     */
    override fun openSocket(retry: Boolean) {
        decoding = false
        SocketManager.SocketClose()
        // Any earlier task is cancelled before a new one is submitted, so only one task at a time
        // sends device commands.
        if (autoReadTask != null && !autoReadTask!!.isDone) autoReadTask?.cancel(true)
        // When Bluetooth is down this reports failure and nothing retries. A single read ends
        // (ready is set); continuous reading stays on for the reconnect to resume.
        if (!Ble2Manager.init.isConnect()) {
            sendReadCardMsg(
                READCARD_FAILE.code,
                "蓝牙未连接，请检查设备连接${StatusCode.LOCAL_DATA_ERROR.code}"
            )
            if (manualMode) ready = true
            return
        }
        // startTime is set again once a card is found, so the later value is the one that counts.
        if (!retry) startTime = SystemClock.elapsedRealtime()
        // Called before every task, including retries.
        Ble2Manager.init.resetData()
        autoReadTask = executor.submit(Runnable {
            // A task queued before a stop, or submitted while an upgrade is in progress, exits
            // without doing anything.
            if (ready || AutoGradeMannger.init().isUpgradeing) return@Runnable
            try {
                if (!retry) {
                    // DK309: reads the UID once. In continuous mode this runs only after the
                    // device has reported a card, so there is no polling here.
                    if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
                        icCode = -1
                        uuid = ""
                        if (!Ble2Manager.init.isConnect()) {
                            sendReadCardMsg(
                                FIND_CARD_FAIL.code,
                                FIND_CARD_FAIL.msg + "，蓝牙未连接"
                            )
                            if (manualMode) ready = true
                            return@Runnable
                        }
                        Ble2Manager.init.sendData(LocalCmdBLE.DK3090_APDU_START + NFcCmd.CMD_READ_UUID)
                        val uidData = Ble2Manager.init.readDataSync(500)
                        // A DK309 UID must be exactly 8 bytes; anything else ends this search, and
                        // a single read.
                        if (uidData == null || uidData.size != 8) {
                            sendReadCardMsg(
                                FIND_CARD_FAIL.code,
                                FIND_CARD_FAIL.msg + StatusCode.READ_UID_FAILE.code
                            )
                            if (manualMode) ready = true
                            return@Runnable
                        }
                        // The UID is kept as 16 hex characters.
                        uuid = BytesUtils.bytesToHexString(uidData)
                    } else if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType) {
                        LogUtils.i(tag, "发送自动读卡指令")
                        // CSHT_BLE_02 single read: tries the UID once, waiting up to 500 ms, and
                        // if that fails tries the IC-card command once.
                        if (manualMode) {
                            sendReadCardMsg(FIND_CARD_START.code, FIND_CARD_START.msg)
                            Ble2Manager.init.sendData(LocalCmdBLE.cmd_Uid)
                            val uidData = Ble2Manager.init.readDataSync(500)
                            // Not getting 8 bytes means the card is not of the UID kind, so the
                            // IC-card command is tried next with a 200 ms wait.
                            if (uidData == null || uidData.size != 8) {
                                icCode = -1
                                uuid = ""
                                // If the IC command gets no answer, both the search and the read
                                // are reported as failed, and the single read ends.
                                Ble2Manager.init.sendData(LocalCmdBLE.CMD_IC_Card)
                                val icReponse = Ble2Manager.init.readDataSync(200)
                                if (icReponse == null) {
                                    sendReadCardMsg(FIND_CARD_FAIL.code, FIND_CARD_FAIL.msg)
                                    sendReadCardMsg(
                                        READCARD_FAILE.code,
                                        "解码失败"
                                    )
                                    ready = true
                                    return@Runnable
                                }
                                // An IC card is finished here without the server: its reply
                                // becomes uuid, message 1004 goes to the main handler, and the
                                // read ends.
                                sendReadCardMsg(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                                uuid = BytesUtils.bytesToHexString(icReponse)
                                icCode = CARD_IC.code
                                sendReadCardMsg(
                                    READCARD_SUCCESS.code,
                                    "其他类型卡类型，解码完成"
                                )
                                // 1004 is the message used for every card finished without the
                                // server, in this path and in the DK309 card reports.
                                mainHandler.sendEmptyMessage(1004)
                                voice()
                                ready = true
                                return@Runnable
                            }
                            uuid = BytesUtils.bytesToHexString(uidData)
                        } else {
                            LogUtils.i(tag, "发送自动读卡指令")
                            sendReadCardMsg(FIND_CARD_START.code, FIND_CARD_START.msg)

                            // If the previous read finished less than a second ago, polling waits
                            // one second before it starts.
                            if (SystemClock.elapsedRealtime() - readFinishTime < 1000) {
                                SystemClock.sleep(1000)
                            }

                            var cardFound = false
                            // Polls until a new card is seen or ready is set. Each pass takes at
                            // least 500 ms plus up to 200 ms for each of the two device reads.
                            // Cancelling the task does not stop SystemClock.sleep, so only ready
                            // ends the loop.
                            while (!ready) {
                                icCode = -1
                                uuid = ""
                                if (!Ble2Manager.init.isConnect()) {
                                    sendReadCardMsg(FIND_CARD_FAIL.code, FIND_CARD_FAIL.msg)
                                    autoReadCard()
                                    return@Runnable
                                }
                                // Losing the connection ends the loop. The continuation then
                                // reaches openSocket, which reports that Bluetooth is down.
                                Ble2Manager.init.sendData(LocalCmdBLE.cmd_Uid)
                                var uidData = Ble2Manager.init.readDataSync(200)
                                // A UID that is not 8 bytes leads to the IC check; a new IC card
                                // is reported and the next search starts at once.
                                if (uidData == null || uidData.size != 8) {
                                    Ble2Manager.init.sendData(LocalCmdBLE.CMD_IC_Card)
                                    val icReponse = Ble2Manager.init.readDataSync(200)
                                    if (icReponse != null && BytesUtils.bytesToHexString(icReponse) != lastIcUuid) {
                                        sendReadCardMsg(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                                        uuid = BytesUtils.bytesToHexString(icReponse)
                                        lastIcUuid = uuid
                                        icCode = CARD_IC.code
                                        sendReadCardMsg(
                                            READCARD_SUCCESS.code,
                                            "其他类型卡类型，解码完成"
                                        )
                                        mainHandler.sendEmptyMessage(1004)
                                        voice()
                                        autoReadCard()
                                        return@Runnable
                                    }
                                    // No reply: the last IC card is gone. Or the one already reported
                                    // is still on. Either way uidData becomes null and no card is found.
                                    if (icReponse == null) lastIcUuid = ""
                                    uidData = null
                                }

                                // 处理 UID 输出
                                if (uidData != null) {
                                    uuid = BytesUtils.bytesToHexString(uidData)
                                }
                                // The pause happens on every pass, including the one that finds a
                                // card.
                                SystemClock.sleep(500)

                                // 校验 UID 有效性
                                if (uidData != null && uidData.size == 8 && (cardData?.uuid != uuid || Constant.resultRepeatIdCard)) {
                                    // A card is accepted when its UID differs from the last
                                    // decoded card, or when resultRepeatIdCard allows repeats. The
                                    // same card left on the reader is therefore read again only if
                                    // repeats are allowed.
                                    cardFound = true
                                    break
                                }
                            }

                            // Reached when ready was set during polling, in which case the task
                            // just ends.
                            if (!cardFound) return@Runnable
                        }
                    }
                    // All three search paths that find a card end here and report the search as
                    // successful before the server steps begin.
                    Constant.count = 0L
                    LogUtils.i("readcard", "寻卡成功UID：$uuid")
                    startTime = SystemClock.elapsedRealtime()
                    sendReadCardMsg(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                    sendReadCardMsg(READCARD_START.code, "读卡中...")
                }
                // Local cache: if the card matches the last result, that result is reported again
                // without the server. In continuous CSHT_BLE_02 polling this can only happen when
                // resultRepeatIdCard is set, because the loop skips a matching card otherwise.
                if (Constant.isOpenLocalCache && cardData?.uuid == uuid) {
                    readFinishTime = SystemClock.elapsedRealtime();
                    cardData?.distime = SystemClock.elapsedRealtime() - startTime;
                    voice();
                    sendReadCardMsg(READCARD_SUCCESS.code, "解码完成");
                    mainHandler.sendEmptyMessage(1001);
                    if (!manualMode) {
                        autoReadCard();
                    } else {
                        ready = true;
                    }
                    return@Runnable;
                }
                // From here on the previous result is dropped, so a failed read cannot be answered
                // from it.
                cardData = null
                // Limits socket attempts per card. status starts at 0 and rises by one per open,
                // so there are opens at 0, 1, 2 and 3, and the fifth call fails.
                if (status > 3) {
                    LogUtils.i(tag, "任务失败")
                    sendReadCardMsg(READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                    if (!manualMode) {
                        autoReadCard()
                    } else {
                        ready = true
                    }
                    return@Runnable
                }
                // Counted before the open, so a retry that fails right away still uses up an
                // attempt.
                status += 1
                LogUtils.i(tag, "socket开启")
                // The socket is opened with this object as its receiver.
                SocketManager.SocketOpen(this)
            } catch (exception: Exception) {
                // A failure inside the task is not retried on the same socket. It goes the same
                // way as a final failure.
                sendReadCardMsg(READCARD_FAILE.code, "未知异常" + exception.message)
                LogUtils.e(tag, "未知异常" + exception.message)
                if (!manualMode) {
                    autoReadCard()
                } else {
                    ready = true
                }
            }
        })
    }


    /**
     * Tears down the reader. cardData is cleared so that a later start cannot replay the old
     * result from the cache.
     */
    fun readCardDestory() {
        cardData = null
        listener = null
        // Set before the cancel, so that the interrupted task does not start the search again.
        ready = true
        if (autoReadTask != null && !autoReadTask!!.isDone) autoReadTask?.cancel(true)
    }

    /**
     * Saves the server address and app id and makes sure the Bluetooth device is set up, reporting
     * through initListener.
     */
    override fun readCardInitNFCAndUSB(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // An empty ip or a zero port keeps the stored address.
        if (ip.length > 0 && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The token is cleared on every init, so the next server session starts without one.
        SpManager.token = ""
        SpManager.appid = appid
        // An existing connection is reported as ready at once; otherwise device setup reports its
        // own result through initListener.
        if (Ble2Manager.init.isConnect()) initListener.onResponse(ININ_OK.code, ININ_OK.msg)
        else
            Ble2Manager.init.startInitBleDeivce(context, initListener)
    }

    /**
     * Starts a single read. It is ignored while another read is running (ready is false), with no
     * message to the caller.
     */
    @Synchronized
    override fun readCardOnceStart(context: Context, readCardListener: ReadCardListener) {
        LogUtils.i(tag, "开启外部调用单次读卡")
        // The check and the clearing of ready sit in the same synchronized method, so two start
        // calls cannot both pass.
        if (!ready) return;
        ready = false;
        manualMode = true
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        restartReadCard()
    }

    /**
     * Starts continuous reading. A DK309 waits for reports from the device's own card search,
     * while a CSHT_BLE_02 starts its polling loop.
     */
    @Synchronized
    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        LogUtils.i(tag, "开启读卡11")
        if (!ready) return;
        ready = false;
        manualMode = false
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
            if (ready) {
                sendReadCardMsg(READCARD_FAILE.code, "读卡未开启")
                return
            } else if (!Ble2Manager.init.isConnect()) {
                sendReadCardMsg(READCARD_FAILE.code, "蓝牙未连接")
                return
            } else {
                // Stops any earlier socket work and task before the device search starts.
                decoding = false
                SocketManager.SocketClose()
                if (autoReadTask != null && !autoReadTask!!.isDone) autoReadTask?.cancel(true)
                sendReadCardMsg(FIND_CARD_START.code, FIND_CARD_START.msg)
                // The device calls onFindCard for each card it sees, with its kind and ID; kinds
                // other than 1, 2 and 4 are ignored.
                Ble2Manager.init.dk309StartReadCard(object : BleFindCardListener {
                    override fun onFindCard(cardKind: Int, cardID: String) {
                        when (cardKind) {
                            1 -> {
                                // Kind 1 is read only when LCT scanning is enabled. It is read on
                                // the executor and stored as autoReadTask, so stop and openSocket
                                // can cancel it.
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                                    autoReadTask = executor.submit(Runnable {
                                        icCode = -1
                                        sendReadCardMsg(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                                        Ble2Manager.init.sendData(LocalCmdBLE.DK3090_APDU_START + byteArrayOf(0, 0xb0.toByte(), 0x85.toByte(), 0, 0))
                                        // The answer must be at least 20 bytes; anything shorter
                                        // is reported as a failed read.
                                        val responseData = Ble2Manager.init.readDataSync(1000)
                                        if (responseData == null || responseData.isEmpty() || responseData.size < 20) {
                                            sendReadCardMsg(READCARD_FAILE.code, READCARD_FAILE.msg)
                                            return@Runnable
                                        } else {
                                            // uuid is the hex of bytes 8 to 15, which gives 16
                                            // characters.
                                            uuid = BytesUtils.bytesToHexString(responseData.copyOfRange(8, 16))
                                            // The card type is hex characters 4 to 7 of uuid,
                                            // which are bytes 10 and 11. "6604" and "6605" have
                                            // their own codes, any other value starting with "66"
                                            // is normal, and anything else leaves icCode at -1, so
                                            // nothing is reported.
                                            val typeStr = uuid.subSequence(4, 8).toString()
                                            if (typeStr == "6604") {
                                                icCode = CARD_LCT_STUDENT.code
                                            } else if (typeStr == "6605") {
                                                icCode = CARD_LCT_OLD.code
                                            } else if (typeStr.startsWith("66")) {
                                                icCode = CARD_LCT_NORMAL.code
                                            }
                                            if (icCode != -1 && uuid.length > 0) {
                                                sendReadCardMsg(READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                                mainHandler.sendEmptyMessage(1004)
                                                voice()
                                            }
                                        }
                                    })
                                }
                            }
                            // Kind 2 goes through the full server read; the flag lets exactly one
                            // autoReadCard through.
                            2 -> {
                                sendReadCardMsg(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                                dk309FindCard=true;
                                autoReadCard()
                            }
                            // Kind 4 is an IC card, reported directly with the ID the device
                            // supplied.
                            4 -> {
                                sendReadCardMsg(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                                icCode = CARD_IC.code
                                uuid = cardID
                                sendReadCardMsg(READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                mainHandler.sendEmptyMessage(1004)
                                voice()
                            }
                        }
                    }
                })
            }
        } else if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType) {
            restartReadCard()
        }
    }


    /**
     * Stops reading in either mode: clears the current result and the remembered IC card, closes
     * the socket, and on a DK309 tells the device to stop its card search.
     */
    override fun readCardStop() {
        LogUtils.i(tag, "读卡关闭")
        decoding = false;
        cardData = null;
        lastIcUuid = ""
        // Setting ready makes the polling loop and the tasks not yet started exit. The listener is
        // cleared on the main thread only after the final message has been delivered.
        ready = true
        // Device scanning is stopped on every stop call.
        Ble2Manager.init.stopScanDevice();
        SocketManager.SocketClose()
        if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
            Ble2Manager.init.sendData(LocalCmdBLE.DK3090_StopFindCard)
        } else if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType) {
        }
        if (autoReadTask != null && !autoReadTask!!.isDone) autoReadTask?.cancel(true)
        sendReadCardMsg(READCARD_READING.code, "读卡关闭成功")
        // If a start call runs before this posted block, ready is false again and the new listener
        // is kept.
        mainHandler.post { if (ready) listener = null }
    }

    /**
     * Starts a new search in a running session; if reading is not started, failure is reported
     * instead.
     */
    override fun usbOpenReadCard() {
        if (ready) {
            sendReadCardMsg(READCARD_FAILE.code, "读卡未开启")
            return
        }
        // A session without a listener is ignored, because there would be nowhere to send results.
        if (listener == null) return
        restartReadCard()
    }


    /**
     * Runs the parent's sound first, then, when OPEN_VOICE is set, sends the buzzer command of the
     * connected device type.
     */
    override fun voice() {
        super.voice()
        if(Constant.OPEN_VOICE){
            if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.DK309.codeType) {
                Ble2Manager.init.sendData(LocalCmdBLE.DK3090_Buzzer)
            } else if (Ble2Manager.mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType) {
                Ble2Manager.init.sendData(LocalCmdBLE.cmd_voice_play)
            }
        }
    }
}
