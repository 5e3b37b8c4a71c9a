/*
 * Drives an ID-card reader attached over USB, with device setup, lookup and closing delegated to
 * SamUsbDevice. Each polling round runs on a single worker thread as a fixed sequence of command
 * writes and reads. Results go to a main-looper Handler, which calls the ReadCardListener. Each
 * finished round schedules the next one 200ms later through MSG_USB_POLL, as long as
 * Constant.OPEN_USB is true and stopped is false. readCardStop sets stopped, drops pending
 * messages and closes the device, and readCardStart undoes this.
 */
package com.vallerex.local.sam.usb

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.INSdk
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * SAM USB 读卡器：在 [com.vallerex.local.INSdk.readCardInitNFCAndUSB] 中初始化设备，
 * USB 读卡轮询通过 [Handler] + 单线程 [ExecutorService] 实现（不阻塞主线程）。
 */
class ReadCardSamUsb : INSdk {

    /**
     * Set in readCardStart; the handler calls it null-safely, so messages that arrive before any
     * start are dropped.
     */
    private var readCardListener: ReadCardListener? = null
    /**
     * Written by the worker round and read by the handler when MSG_ID_CARD arrives, so the card
     * data goes between threads through this field rather than in the message.
     */
    private var idCardData: IdCardData? = null

    /**
     * Holds the latest submitted round so startCardPolling can refuse to submit a second one while
     * it runs.
     */
    @Volatile
    private var pollFuture: Future<*>? = null

    /**
     * Stamped when the card is selected and passed to SamCmd.decodeIdCard with the card bytes.
     */
    @Volatile
    private var findCardTime: Long = 0
    /**
     * Checked before a round is submitted and again in its finally block, so once readCardStop
     * sets it no new round is scheduled.
     */
    private var stopped = false

    init {
        // Constructing this class sets the global reader type.
        Constant.READCARD_TYPE = ReadCardType.SAM_USB
    }

    /**
     * A single thread keeps USB write/read exchanges from different rounds from interleaving.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Bound to the main looper, so every listener callback runs on the main thread; returning true
     * marks each message handled.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            MSG_USB_POLL -> startCardPolling()
            MSG_ID_CARD -> {
                idCardData?.let { data ->
                    readCardListener?.onReadIDCardSuccess(data)
                    LogUtils.i("STEPTIME", "证件号：${TurnsUtils.getIDCardShort(data.id)} ， 头像bitmap是否正常：${data.bitmap != null}, 总耗时：${data.distime}ms")
                    ReadCardUtils.idCardPhoto(data, readCardListener)
                }
            }
            MSG_IC_DATA -> {
                val icNumber = msg.data.getString("icNumber")
                readCardListener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
            }
            MSG_CARD_STATE -> {
                val code = msg.data.getInt("code")
                val message = msg.data.getString("str")
                readCardListener?.onReadCardState(code, message)
            }
        }
        true
    }

    /**
     * Packs code and text under keys "code" and "str", which the MSG_CARD_STATE branch reads back.
     */
    private fun sendReadCardMsg(code: Int, msg: String) {
        LogUtils.i("readcard", "------------状态信息：${msg}")
        val message = handler.obtainMessage().apply {
            what = MSG_CARD_STATE
            data = Bundle().apply {
                putInt("code", code)
                putString("str", msg)
            }
        }
        handler.sendMessage(message)
    }

    override fun readCardInitNFCAndUSB(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        SamUsbDevice.init.initDevice(context, initListener)
    }

    override fun usbOpenReadCard() {
        super.usbOpenReadCard()
        startCardPolling()
    }

    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        super.readCardStart(context, readCardListener)
        this.readCardListener = readCardListener
        // readCardStop closed the device, so it is found and opened again as at init.
        if (stopped && !Constant.OPEN_USB) {
            BoardCastUtils.registUsbBoard(context)
            SamUsbDevice.init.findDevice(context)
        }
        // Must be cleared before startCardPolling, which returns at once while stopped is true.
        stopped = false
        startCardPolling()
    }

    /** USB SAM 读身份证：单线程池中执行一轮寻卡、读卡，结束后 200ms 再次轮询 */
    fun startCardPolling() {
        if (stopped || !Constant.OPEN_USB) return
        // A null future or a finished one lets a new round start.
        if (pollFuture?.isDone == false) return
        pollFuture = executor.submit {
            try {
                var statusTries = 0
                while (true) {
                    // Status retries: for tries 1 to 4, a byte 9 other than 0x90 loops again. On
                    // try 5 it sends cmd_reset and ends the round without reading.
                    statusTries++
                    SamUsbDevice.init.write(SamCmd.cmd_status, SamCmd.cmd_status.size)
                    Thread.sleep(20)
                    val status_data = SamUsbDevice.init.read(64, 50)
                    // The 20ms before the read and 50ms after it add 70ms to every status try.
                    Thread.sleep(50)

                    if (statusTries < 5 && status_data[9] != 0x90.toByte()) {
                        continue
                    }

                    if (status_data[9] != 0x90.toByte()) {
                        SamUsbDevice.init.write(SamCmd.cmd_reset, SamCmd.cmd_reset.size)
                        break
                    }

                    SamUsbDevice.init.write(SamCmd.cmd_find, SamCmd.cmd_find.size)
                    val findata = SamUsbDevice.init.read(64, 1000)
                    // If byte 9 is not 0x9F, no state message is sent and the round ends quietly.
                    if (findata[9] == 0x9F.toByte()) {
                        SamUsbDevice.init.write(SamCmd.cmd_select, SamCmd.cmd_select.size)
                        val response_data = SamUsbDevice.init.read(64, 200)
                        if (response_data[9] == 0x90.toByte()) {
                            findCardTime = SystemClock.elapsedRealtime()
                            sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            SamUsbDevice.init.write(SamCmd.cmd_read, SamCmd.cmd_read.size)
                            // The card read asks for 1305 bytes and waits up to 2000ms, much
                            // longer than the other reads.
                            val card_data = SamUsbDevice.init.read(1305, 2000)
                            if (card_data[9] == 0x90.toByte()) {
                                idCardData = SamCmd.decodeIdCard(card_data, findCardTime)
                                if (idCardData != null) {
                                    sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                                    handler.sendEmptyMessage(MSG_ID_CARD)
                                } else {
                                    sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                }
                            } else {
                                sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                            }
                        } else {
                            sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        }
                    }
                    // 本轮结束，200ms 后再寻卡
                    break
                }
            } catch (e: Exception) {
                // Any exception in the exchange is reported as a read failure, and finally still
                // schedules the next round.
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                if (Constant.OPEN_USB && !stopped) {
                    // The next round goes through the handler, so startCardPolling checks its
                    // guards again before submitting.
                    handler.sendEmptyMessageDelayed(MSG_USB_POLL, 200)
                }
            }
        }
    }

    override fun readCardStop() {
        stopped = true
        // Drops queued poll and state messages. A round already running on the executor still sees
        // stopped in its finally block.
        handler.removeCallbacksAndMessages(null)
        // The device is closed only while the shared weak context reference is still alive.
        ReadCardManager.contextWeakReference.get()?.let {
            SamUsbDevice.init.close(it)
        }
    }

    /**
     * Message codes that tell the handler which branch to run.
     */
    companion object {
        private const val MSG_USB_POLL = 1001
        private const val MSG_ID_CARD = 1002
        private const val MSG_IC_DATA = 1003
        private const val MSG_CARD_STATE = 1005
    }
}
