/*
 * Opens a serial device through a native call, wraps the returned descriptor in an input and an
 * output stream, and offers write, drain and timed request-and-reply helpers on top of them.
 * initSerialPort must run first. If the process lacks read or write access to the device, it first
 * tries to widen that access with su chmod. It then opens the port, clears leftover bytes, writes
 * SamCmd.cmd_status and checks the reply, and reports ININ_OK or ININ_FAILE through the
 * InitListener. Every other method works on the shared mFileInputStream and mFileOutputStream, and
 * most of them quietly do nothing, or return empty or null, when a stream is null or an IO call
 * throws.
 */
package com.vallerex.local.sam.serialport

import android.content.Context
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.local.sam.usb.SamCmd
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

class SamSerialPortManager {
    /**
     * Both streams are built on mFd, which only initSerialPort sets; they stay set even when the
     * later status probe fails.
     */
    var mFileInputStream: FileInputStream? = null
    var mFileOutputStream: FileOutputStream? = null
    var mFd: FileDescriptor? = null

    companion object {
        /**
         * One shared instance, created on first access; SYNCHRONIZED means concurrent first calls
         * still create only one.
         */
        val init by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SamSerialPortManager() }
    }

    /**
     * 初始化串口
     */
    fun initSerialPort(
        context: Context,
        device: File,
        baudrate: Int,
        flags: Int,
        initListener: InitListener?
    ) {
        try {
            LogUtils.e("串口初始化：====== 1 =======")
            // The su path runs only when read or write access is missing; a non-zero su exit, or
            // access still missing afterwards, reports failure and stops before any open.
            if (!device.canRead() || !device.canWrite()) {
                try {
                    val su = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd: String =
                        "chmod 666 " + device.absolutePath + "\n" + "exit\n"
                    su.outputStream.write(cmd.toByteArray())
                    su.outputStream.flush()
                    if (su.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                        initListener?.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // Rethrown so that the outer catch logs it and reports ININ_FAILE.
                    throw Exception(e)
                }
            }
            // A null descriptor from the native open is reported as failure before any stream is
            // built.
            mFd = NativeUtils.openSerialport(context, device.absolutePath, baudrate, flags)
            if (mFd == null) {
                initListener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            mFileInputStream = FileInputStream(mFd)
            mFileOutputStream = FileOutputStream(mFd)
            LogUtils.e("串口初始化：====== 2 =======")
            try {
                if (isNullStream()) {
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                // Leftover bytes are drained first, so the status reply read below is not mixed
                // with earlier data.
                cleanData()
                write(SamCmd.cmd_status)
                // A fixed 30 ms wait is followed by a single non-blocking read of whatever has
                // arrived; a reply that arrives later or in pieces fails the size check.
                Thread.sleep(30)
                val recvData = readAvailableData()
                // The probe passes only for exactly 11 bytes with index 9 equal to 0x90; an empty
                // read (size 0) or 12 bytes both report ININ_FAILE.
                if (recvData.size != 11 || recvData[9] != 0x90.toByte()) {
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                Constant.SNH = DevicesUtils.getDeviceId(context)
                initListener?.onResponse(StatusCode.ININ_OK.code)
            } catch (e: Exception) {
                LogUtils.e("串口初始化失败：" + e.message)
                initListener?.onResponse(StatusCode.ININ_FAILE.code)
            }
        } catch (e: Exception) {
            LogUtils.e("串口初始化失败：" + e.message)
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     *清空串口缓存数据
     */
    fun cleanData() {
        try {
            val mIn: InputStream? = mFileInputStream
            if (mIn != null) {
                // Reads once, into a buffer sized from available(); bytes that arrive after that
                // call stay in the stream, and errors are ignored.
                if (mIn.available() > 0) {
                    val buff = ByteArray(mIn.available())
                    mIn.read(buff)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 获取当前可以读取的数据长度
     */
    fun getAvailable(): Int {
        // Returns 0 before initSerialPort has built the input stream.
        return mFileInputStream?.available() ?: 0
    }

    /**
     * 判断输入输出流
     */
    fun isNullStream(): Boolean {
        // True when either stream is missing, so a half-built state counts as not open.
        return !(mFileInputStream != null && mFileOutputStream != null)
    }

    /**
     * 读取当前可以读取的所有数据
     */
    fun readAvailableData(): ByteArray {
        // Returns only what is buffered at this moment; it returns an empty array when nothing is
        // available, when the stream is null or when reading throws.
        try {
            val mIn: InputStream? = mFileInputStream
            if (mIn != null) {
                if (mIn.available() > 0) {
                    val recvData = ByteArray(mIn.available())
                    mIn.read(recvData)
                    return recvData
                }
            }
        } catch (e: Exception) {
        }
        return ByteArray(0)
    }

    /**
     *直接读取数据
     */
    fun readData(byteArray: ByteArray, off: Int, len: Int) {
        try {
            // The count actually read is discarded, and nothing happens while the stream is null.
            mFileInputStream?.read(byteArray, off, len)
        } catch (e: Exception) {
        }
    }

    /**
     * Closes input, then flushes and closes output; an exception stops the remaining steps
     * silently, and the fields keep the closed streams, so isNullStream still returns false.
     */
    fun stopRead() {
        try {
            mFileInputStream?.close()
            mFileOutputStream?.flush()
            mFileOutputStream?.close()
        } catch (e: Exception) {
        }
    }


    /**
     * Returns true also when the output stream is null, because the safe call skips the write; it
     * returns false only if write throws.
     */
    fun write(byteArray: ByteArray): Boolean {
        return try {
            mFileOutputStream?.write(byteArray)
            true
        } catch (e: Exception) {
            false
        }
    }


    /**
     * Writes cmd, then polls every 15 ms until at least len bytes are buffered or delay ms pass,
     * and returns exactly len bytes. For example, delay 500 first sleeps 350 ms and then polls for
     * up to 500 ms more, while delay 100 skips the sleep. It returns null on timeout, on a missing
     * input stream or on any exception.
     */
    fun sendCmd(cmd: ByteArray, delay: Long, len: Int): ByteArray? {
        try {
            mFileOutputStream?.write(cmd)
            if (delay > 100) Thread.sleep(350)
            var mIn = mFileInputStream ?: return null
            val startTime = System.currentTimeMillis()
            while (System.currentTimeMillis() - startTime <= delay) {
                val bytesAvailable = mIn.available()
                if (bytesAvailable >= len) {
                    val recvData = ByteArray(len)
                    mIn.read(recvData)
                    return recvData
                } else Thread.sleep(15)
            }
            // On timeout the partial reply is drained so that it does not prefix the next
            // command's response.
            mIn.read(ByteArray(mIn.available()))
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Works like sendCmd, but fills the caller's recData instead of returning, uses a 200 ms
     * pre-sleep when delay exceeds 100, and read(recData) reads up to recData.size rather than
     * len.
     */
    fun sendCmds(recData: ByteArray, cmd: ByteArray, delay: Long, len: Int) {
        try {
            var mIn: InputStream
            mFileOutputStream?.write(cmd)
            if (delay > 100) Thread.sleep(200)
            val startTime = System.currentTimeMillis()
            mIn = mFileInputStream ?: return
            // If exactly 12 bytes are already buffered, they are read at once without polling.
            if (mIn.available() == 12) {
                mIn.read(recData)
                return
            }
            while (System.currentTimeMillis() - startTime <= delay) {
                val bytesAvailable = mIn.available()
                if (bytesAvailable >= len) {
                    mIn.read(recData)
                    return
                } else Thread.sleep(15)
            }
            // After the deadline it reads anyway, so recData holds whatever read returned; no
            // timeout status reaches the caller.
            mIn.read(recData)
        } catch (e: Exception) {
        }
    }
}
