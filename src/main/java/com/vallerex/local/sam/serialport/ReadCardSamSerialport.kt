/*
 * Polls a serial-port SAM card reader for ID cards and IC cards on one background thread and
 * passes the results to the listener on the main thread. readCardStart clears the stop flag and
 * calls pollCard, which submits one read round to the executor. Each round's finally block posts
 * message 1001, so the main-thread handler calls pollCard again 200 ms later, forming a loop until
 * readCardStop sets stopped and drops pending messages. The worker fills the shared buffer and
 * idCardData, then reports through messages 1002, 1003 and 1005.
 */
package com.vallerex.local.sam.serialport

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
import com.vallerex.local.sam.usb.SamCmd
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.LogUtils
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 读卡实现Sam串口
 */
class ReadCardSamSerialport : INSdk {

    /**
     * Replaced on each readCardStart and only called from the main-thread handler.
     */
    private var readCardListener: ReadCardListener? = null

    /**
     * Written on the worker thread before 1002 is posted; the 1002 message carries no data, so the
     * handler reads this field instead.
     */
    private var idCardData: IdCardData? = null

    /**
     * A single thread means rounds never overlap on the serial port or on the shared buffer.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Reused by every round, first for the find reply and then for the 1295-byte ID card read.
     */
    private val buffer = ByteArray(1500)
    /**
     * Volatile because pollCard can run from readCardStart's caller thread or from the main-thread
     * handler, and both check whether the last round is done.
     */
    @Volatile
    private var readTask: Future<*>? = null
    /**
     * Reset at the start of each round and passed into the ID card decoding.
     */
    var startTime = 0L
    private var stopped = false

    /**
     * Message codes: 1005 is a state with code and str, 1001 starts the next round, 1002 reports
     * an ID card and 1003 reports an IC card number.
     */
    private val handler = Handler(Looper.getMainLooper()) {
        when (it.what) {
            1005 -> {
                val code = it.data.getInt("code")
                val msg = it.data.getString("str")
                readCardListener?.onReadCardState(code, msg)
            }

            1001 -> pollCard()
            1002 -> idCardData?.let { data -> readCardListener?.onReadIDCardSuccess(data) }
            1003 -> {
                val icNumber = it.data.getString("icNumber")
                readCardListener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
            }
        }
        true
    }

    init {
        // Records the active reader type in shared state as soon as the reader is built.
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT
    }

    override fun readCardStart(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        super.readCardStart(context, readCardListener)
        this.readCardListener = readCardListener
        // Cleared so that a reader stopped earlier can poll again.
        stopped = false

        pollCard()
    }

    override fun readCardStop() {

        stopped = true
        // Removes the queued 1001, which ends the loop; state messages not yet delivered are
        // dropped too.
        handler.removeCallbacksAndMessages(null)
        SamSerialPortManager.init.stopRead()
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
        // Only the device and baud rate reach the serial manager; ip and port are not passed on.
        super.readCardInitSerialPort(context, appid, device, baudrate, ip, port, initListener)
        // 初始化串口
        SamSerialPortManager.init.initSerialPort(
            context,
            device,
            baudrate,
            0,
            initListener
        )
    }

    fun pollCard() {
        // A 1001 posted by a round that finished after readCardStop lands here and ends the loop.
        if (stopped) return

        // 上一轮读卡还没结束，不允许再提交
        if (readTask != null && !readTask!!.isDone) return

        startTime = SystemClock.elapsedRealtime()
        readTask = executor.submit {
            try {
                // 检测身份证
                SamSerialPortManager.init.write(SamCmd.cmd_find)
                Thread.sleep(100)

                val length = SamSerialPortManager.init.getAvailable()
                // Returning from the task still runs finally, so polling goes on when the module
                // gives no reply.
                if (length <= 0) return@submit
                // 读取数据
                SamSerialPortManager.init.readData(buffer, 0, length)
                // 下标 9 的字节为 0x9F 表示找到身份证
                if (buffer.get(9) == 0x9f.toByte()) {
                    // 选择身份证
                    val selectResult = SamSerialPortManager.init.sendCmd(
                        SamCmd.cmd_select, 100, 19
                    )
                    // A missing select reply is reported as a find failure followed by a read
                    // failure.
                    if (selectResult == null) {
                        sendCardState(
                            StatusCode.FIND_CARD_FAIL.code,
                            StatusCode.FIND_CARD_FAIL.msg,
                        )
                        sendCardState(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.READCARD_FAILE.msg,
                        )
                        return@submit
                    }
                    sendCardState(
                        StatusCode.FIND_CARD_SUCCESS.code,
                        StatusCode.FIND_CARD_SUCCESS.msg,
                    )
                    // The round only goes on to the full read when byte 9 of the select reply is
                    // 0x90.
                    if (selectResult[9] != 0x90.toByte()) {
                        sendCardState(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.READCARD_FAILE.msg,
                        )
                        return@submit
                    }
                    // 读取身份证
                    SamSerialPortManager.init.sendCmds(buffer, SamCmd.cmd_read, 2000, 1295)
                    // The same byte-9 check is made on the read reply that sendCmds put in buffer.
                    if (buffer.get(9) != 0x90.toByte()) {
                        sendCardState(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.READCARD_FAILE.msg,
                        )
                        return@submit
                    }
                    // 解析身份证
                    idCardData = parseIdCard(buffer)
                    if (idCardData != null) {
                        handler.sendEmptyMessage(1002)
                    } else {
                        sendCardState(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.READCARD_FAILE.msg,
                        )
                    }
                } else {
                    // 读取IC卡
                    SamSerialPortManager.init.cleanData()
                    // The manager's pending data is cleared first so that older bytes do not mix
                    // into the IC reply.
                    SamSerialPortManager.init.write(SamCmd.cmd_readIc)
                    Thread.sleep(150L)
                    val icResult = SamSerialPortManager.init.readAvailableData()
                    // A reply shorter than 9 bytes throws on indexing and is reported as a failure
                    // by the catch. The card number is the 4 bytes at offsets 5 to 8 turned into
                    // hex, so bytes 12 34 56 78 give 8 hex digits.
                    if (icResult[2] == 0x06.toByte()) {
                        sendCardState(
                            StatusCode.FIND_CARD_SUCCESS.code,
                            StatusCode.FIND_CARD_SUCCESS.msg,
                        )
                        val icNumber = CodeUtil.bytesToHexString(CodeUtil.subBytes(icResult, 5, 4))
                        handler.obtainMessage().apply {
                            what = 1003
                            data = Bundle().apply {
                                putString("icNumber", icNumber)
                            }
                        }.also {
                            handler.sendMessage(it)
                        }
                        sendCardState(
                            StatusCode.READCARD_SUCCESS.code,
                            StatusCode.READCARD_SUCCESS.msg,
                        )
                    } else {
                        sendCardState(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.READCARD_FAILE.msg,
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception, including an interrupted sleep, is reported as a read failure.
                sendCardState(
                    StatusCode.READCARD_FAILE.code,
                    StatusCode.READCARD_FAILE.msg,
                )
            } finally {
                // This runs on every path, so the next round starts 200 ms after this one ends.
                handler.sendEmptyMessageDelayed(1001, 200)
            }
        }

    }

    /** The SAM module's reply (text at 14, photo at 270) as the card data; the parsing is SamCmd's, shared with the USB SAM reader. */
    fun parseIdCard(reply: ByteArray): IdCardData? = SamCmd.decodeIdCard(reply, startTime)

    /**
     * Called from the worker thread. It logs the state and posts it so the listener gets states on
     * the main thread in the order they were sent.
     */
    fun sendCardState(code: Int, msg: String) {
        LogUtils.i("readcard","------------状态信息："+msg)
        handler.obtainMessage().apply {
            what = 1005
            data = Bundle().apply {
                putInt("code", code)
                putString("str", msg)
            }
        }.also {
            handler.sendMessage(it)
        }
    }
}
