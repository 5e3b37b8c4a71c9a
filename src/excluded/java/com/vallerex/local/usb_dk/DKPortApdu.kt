/*
 * Drives a card reader over a serial port. initSerialPort opens the device and reports the outcome
 * through Constant.OPEN_SERIALPORT and the listener. sendAPDUWithReturn wraps an APDU with
 * pushDataFormat, sends it through the shared SerialPortManager, and splits the reply with
 * getDKResultDataBytes. One lazily built instance is shared, while compute and the 30000-byte
 * buffer sit outside this send path.
 */
package com.vallerex.local.usb_dk

import android.content.Context
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import unnamed.SerialPortManager

class DKPortApdu {

    companion object {

        /**
         * SYNCHRONIZED ensures concurrent first accesses still build only one instance.
         */
        private val instanceHolder: Lazy<DKPortApdu> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DKPortApdu() }

        val instance: DKPortApdu by instanceHolder
    }

    var mFd: FileDescriptor? = null
    var mFileInputStream: FileInputStream? = null
    var mFileOutputStream: FileOutputStream? = null

    /**
     * Reads byte 1 as an unsigned frame length, byte 2 as status, and data from index 3. For
     * example, AA 05 00 90 00 gives length 5, dataLen 2 and data 90 00. A null input, fewer than 3
     * bytes, another lead byte, or a length running past the array (copyOfRange throws and the
     * catch handles it) all give (null, null).
     */
    fun getDKResultDataBytes(resultData: ByteArray?): Pair<Byte?, ByteArray?> {
        resultData ?: return Pair(null, null)
        try {
            if (resultData.size >= 3 && resultData[0] == 0xAA.toByte()) {
                val lengthByte = resultData[1].toInt()
                val frameLength: Int = if (lengthByte < 0) lengthByte + 256 else lengthByte
                val status = resultData[2] // 状态
                val dataLen = frameLength - 3
                // 长度不超过 3 时无数据

                if (dataLen <= 0) {
                    // A recognised frame with no data still returns a non-null 90 00 pair
                    // alongside the status.
                    return Pair(status, byteArrayOf(0x90.toByte(), 0x00.toByte()))
                }

                val dataBytes = resultData.copyOfRange(3, 3 + dataLen)
                // 数据
                return Pair(status, dataBytes)
            }
        } catch (ex: Exception) {
            LogUtils.e("readcard", "返回数据处理异常：${ex.message}")
        }

        return Pair(null, null)
    }

    val serialManager = SerialPortManager()

    /**
     * 初始化串口
     * @param context Context 上下文
     * @param device File 设备
     * @param baudRate Int 波特率
     * @param flags Int 标志
     * @param initListener [InitListener]? 初始化回调
     */
    fun initSerialPort(
        context: Context,
        device: File,
        baudRate: Int,
        flags: Int,
        initListener: InitListener?,
    ) {
        try {
            LogUtils.e("串口初始化：====== 1 =======")
            // chmod 666 via su runs only when access is missing; a non-zero exit or access still
            // missing afterward reports ININ_FAILE.
            if (!device.canRead() || !device.canWrite()) {
                try {
                    val su: Process = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd: String = "chmod 666 ${device.absolutePath}" + "\n" + "exit" + "\n"
                    su.outputStream.write(cmd.toByteArray())
                    su.outputStream.flush()
                    if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        initListener?.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // Rethrown so the outer catch logs it and reports the same failure.
                    throw Exception(e)
                }
            }
            // 打开串口
            mFd = NativeUtils.openSerialport(context, device.absolutePath, baudRate, flags)
            if (mFd == null) {
                Constant.OPEN_SERIALPORT = false
                initListener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            mFileInputStream = FileInputStream(mFd) //读取串口数据
            mFileOutputStream = FileOutputStream(mFd) //获取串口发送对象
            Constant.OPEN_SERIALPORT = true
            initListener?.onResponse(StatusCode.ININ_OK.code)
        } catch (exception: Exception) {
            LogUtils.e("串口初始化失败：${exception.message}")
            Constant.OPEN_SERIALPORT = false
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    fun sendAPDUWithReturn(
        bytes: ByteArray,
        outtime: Int = 100,
    ): Pair<Byte?, ByteArray?> {
        // A failed send yields an empty array, which the parser turns into (null, null).
        return getDKResultDataBytes(sendWithReturn(pushDataFormat(bytes), outtime))
    }

    /**
     * 发送数据并返回结果
     * @param bytes ByteArray 发送的数据
     * @param outtime Int 超时时间
     * @return ByteArray 返回数据，异常时为空数组
     */
    fun sendWithReturn(
        bytes: ByteArray,
        outtime: Int = 100,
    ): ByteArray {
        return try {
            serialManager.sendWithReturn(bytes, outtime)
        } catch (ex: Exception) {
            LogUtils.i("readcard", "sendWithReturn异常： ${ex.message}")
            ByteArray(0)
        }
    }

    /**
     * Builds 0xAA, length, 0x16, APDU, where length counts the APDU plus the 0x16 byte. The length
     * is written as hex padded to 2 digits below 256 and 4 digits above, then converted by
     * BytesUtils.hexStringToBytes. For example, 5 bytes give "06" and 300 bytes give "012d". An
     * empty APDU returns an empty array.
     */
    fun pushDataFormat(
        apduByteArray: ByteArray = ByteArray(0),
    ): ByteArray {

        if (apduByteArray.isEmpty()) return ByteArray(0)

        val headLengthByteArray = (apduByteArray.size + 1).let {
            val headLengthHex = it.toString(16)
            if (it < 256) headLengthHex.let {
                if (it.length < 2)
                    BytesUtils.hexStringToBytes("0$it")
                else
                    BytesUtils.hexStringToBytes(it)
            } else headLengthHex.let {
                if (it.length < 4)
                    BytesUtils.hexStringToBytes("0$it")
                else
                    BytesUtils.hexStringToBytes(it)
            }
        }

        // 0xAA + 长度 + 0x16 + APDU
        val pushDataBytes: ByteArray = headLengthByteArray + 0x16.toByte() + apduByteArray

        return byteArrayOf(0xAA.toByte()) + pushDataBytes
    }

    private val alpha: String = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val weights = intArrayOf(7, 3, 1)

    /**
     * getByteArray returns this same array, so all callers share its contents.
     */
    private val byteArray = ByteArray(30 * 1000)

    fun getByteArray() = byteArray

    /**
     * Adds each character's index in alpha times the weights 7, 3, 1 cycled by position, and
     * returns the sum mod 10. '<' is skipped but still uses up a position. For example, "A<1"
     * gives 10*7 + 1*1 = 71, so the result is 1.
     */
    fun compute(source: String): Int {
        return try {
            var sum = 0
            for (i in 0 until source.length) {
                if (source[i] == '<') continue
                sum += alpha.indexOf(source[i]) * weights[i % 3]
            }
            return sum % 10
        } catch (t: Exception) {
            -1
        }
    }

}
