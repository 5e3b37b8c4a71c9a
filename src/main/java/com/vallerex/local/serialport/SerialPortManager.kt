/*
 * Opens and drives a card-reader serial port as one shared object. initSerialPort first makes the
 * device node readable and writable through su if needed, then opens it through NativeUtils. A
 * background coroutine then wakes the module, reads the firmware version, turns off auto scan and
 * reads the hardware serial number, reports through the listener and starts card reading. Each
 * read helper fills a fixed-size buffer through NativeUtils.readData with a timeout and treats a
 * return of 0 as success; the helpers differ in what they check in the reply and in how they
 * handle -1 or -2. Reads and writes go through NativeUtils, and the Java streams on mFd are only
 * closed in closeUsb.
 */
package com.vallerex.local.serialport

import android.content.Context
import android.text.TextUtils
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("LABEL_NAME_CLASH")
object SerialPortManager {

    /**
     * Set from mFd after a successful open; no method here reads or writes through these streams,
     * and closeUsb closes them.
     */
    var mFileInputStream: FileInputStream? = null
    var mFileOutputStream: FileOutputStream? = null
    var mFd: FileDescriptor? = null

    // 初始化时写入唤醒字节的次数
    @Volatile
    private var countNum = 0


    fun initSerialPort(
        context: Context,
        device: File,
        baudrate: Int,
        flags: Int,
        initListener: InitListener?
    ) {
        // Reset before the coroutine starts so that each init sends a full round of wake bytes;
        // only the loop below advances it.
        countNum = 0
        try {

            LogUtils.e("串口初始化：====== 1 =======")
            // Runs su to chmod the node only when it is not already accessible. Success needs a
            // zero exit code and both access checks passing again afterwards.
            if (!device.canRead() || !device.canWrite()) {
                try {
                    val process = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd = "chmod 666 ${device.absolutePath}\nexit\n"
                    process.outputStream.write(cmd.toByteArray())
                    // Closing stdin sends the buffered command and ends the shell's input.
                    process.outputStream.close()
                    if (process.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        initListener?.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // Rethrown so that the outer catch clears OPEN_SERIALPORT and reports
                    // ININ_FAILE.
                    throw Exception(e)
                }
            }
            mFd = NativeUtils.openSerialport(context, device.absolutePath, baudrate, flags)
            // A null descriptor means the native open failed; nothing is launched, and the
            // listener gets ININ_FAILE on the caller's thread.
            if (mFd == null) {
                Constant.OPEN_SERIALPORT = false
                initListener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            mFileInputStream = FileInputStream(mFd)
            mFileOutputStream = FileOutputStream(mFd)

            LogUtils.e("串口初始化：====== 2 =======")
            // 串口初始化
            GlobalScope.launch(Dispatchers.IO) {
                LogUtils.e("串口初始化：====== 3 =======")
                val wakeBytes = byteArrayOf(0xAB.toByte())
                try {
                    // Writes the wake byte 10 times, 200 ms apart, which takes about 2 s before
                    // any command is sent.
                    while (countNum < 10) {
                        writeMsg(wakeBytes)
                        delay(200)
                        countNum++
                    }

                    // ####### 读取固件版本 #######
                    writeMsg(LocalCmd.CMD_FirmwareVersion)
                    delay(20)
                    // A failed version read is only logged and does not stop init. substring(4, 8)
                    // keeps hex characters 4 to 7, which are reply bytes 2 and 3; a 60-byte reply
                    // gives 120 characters, so the range is in bounds.
                    readMsg2(60, 2)?.let {
                        LogUtils.e("readcard", "读取固件版本: ${BytesUtils.bytesToHexString(it)}")
                        Constant.firmwareVersion = BytesUtils.bytesToHexString(it).substring(4, 8)
                    }

                    LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")

                    // 关闭自动寻卡
                    writeMsg(LocalCmd.CMD_CloseAutoScan)
                    delay(20)
                    val closeBuffer = readMsg2(60)
                    // With no reply here, init stops with SERIALPORT_DATA_ERROR, and
                    // OPEN_SERIALPORT is left unchanged on this path.
                    if (closeBuffer == null) {
                        initListener?.onResponse(StatusCode.SERIALPORT_DATA_ERROR.code)
                        return@launch
                    }

                    // 读取硬件序列号
                    writeMsg(LocalCmd.CMD_ReadSerialNumber)
                    delay(20)
                    val hardwareNumber = readCardNumber(60)
                    // readCardNumber returns "" on a header mismatch or on any read failure, so an
                    // empty value means the serial number could not be read.
                    if (TextUtils.isEmpty(hardwareNumber)) {
                        initListener?.onResponse(StatusCode.SERIALPORT_DATA_ERROR.code)
                        return@launch
                    }
                    Constant.hardwareNumber = hardwareNumber

                    // Reads the version again after the serial number and overwrites
                    // Constant.firmwareVersion only when the read succeeds.
                    writeMsg(LocalCmd.CMD_FirmwareVersion)
                    delay(20)
                    readMsg2(60, 2)?.let {
                        LogUtils.e("readcard", "读取固件版本: ${BytesUtils.bytesToHexString(it)}")
                        Constant.firmwareVersion = BytesUtils.bytesToHexString(it).substring(4, 8)
                    }

                    LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")
                    val deviceId = DevicesUtils.getDeviceId(context)
                    // Appends to the current SNH, so each successful init adds another
                    // "&hardwareNumber&deviceId" segment.
                    Constant.SNH = Constant.SNH + "&" + hardwareNumber + "&" + deviceId
                    Constant.OPEN_SERIALPORT = true
                    SpManager.hardwareNumber = hardwareNumber
                    initListener?.onResponse(StatusCode.ININ_OK.code)
                    // ININ_OK has already been sent; card reading starts only if
                    // MmkvManager.context yields a context.
                    MmkvManager.context.get()?.let { appContext ->
                        ReadCardManager.builder(appContext).buildCreate().getNSdk()?.serialPortOpenReadCard()
                    }
                } catch (e: Exception) {
                    // Any exception thrown in the coroutine, including one from substring, ends up
                    // here.
                    LogUtils.e("串口初始化失败：${e.message}")
                    Constant.OPEN_SERIALPORT = false
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                }
            }

        } catch (e: Exception) {
            LogUtils.e("串口初始化失败：${e.message}")
            Constant.OPEN_SERIALPORT = false
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     * 读取数据
     * 不会处理无效数据
     */
    fun readUpgradeData(length: Int, retry: Int = 0): ByteArray? {
        // length must be at least 2, because bytes 0 and 1 are read even when readData fails.
        val byteArray = ByteArray(length)
        val num = NativeUtils.readData(1, byteArray)
        // 升级成功
        if (num == 0 && byteArray[0] == 0x6F.toByte() && byteArray[1] == 0x6B.toByte()) {
            return byteArray
        }

        // 升级失败
        if (byteArray[0] == 0x6E.toByte() && byteArray[1] == 0x6F.toByte()) {
            return null
        } else {
            // Retries every 100 ms, so from retry 0 there are at most 11 reads and about 1 s of
            // sleeping before null is returned.
            if (retry < 10) {
                Thread.sleep(100)
                return readUpgradeData(length, retry + 1)
            }
        }
        return null
    }

    /**
     * 读取数据
     * 不会处理无效数据
     */
    fun readMsg2(length: Int, timeout: Long = 1): ByteArray? {
        // Works like readMsg, but the caller picks the timeout and -1 gets no special handling;
        // any non-zero result returns null.
        val byteArray = ByteArray(length)
        val num = NativeUtils.readData(timeout, byteArray)
        if (num == 0) {
            LogUtils.i("readcard", "串口返回数据：${CodeUtil.bytesToHexString(byteArray)}")
            return byteArray
        }
        return null
    }

    /**
     * 读取数据
     * 不会处理无效数据
     */
    fun readFindCardMsg(length: Int): ByteArray? {
        val byteArray = ByteArray(length)
        val num: Int = NativeUtils.readData(5, byteArray)
        if (num == 0) {
            // Only the first byte is compared with CMD_AutoScan_ID_OK; a successful read that
            // starts with any other byte returns null.
            if (byteArray[0] == LocalCmd.CMD_AutoScan_ID_OK[0]) {
                LogUtils.i("readcard", "串口寻卡返回正常数据：")
                return byteArray
            } else {
                return null
            }
        } else if (num == -1) {
            LogUtils.i("readcard", "2")
            MmkvManager.context.get()?.let { appContext ->
                ReadCardManager.builder(appContext).buildCreate().getNSdk()?.serialPortError()
            }
        } else if (num == -2) {
            LogUtils.i("readcard", "3")
        }
        return null
    }


    /**
     * 读取数据
     * 不会处理无效数据
     */
    fun readMsg(length: Int): ByteArray? {
        val byteArray = ByteArray(length)
        // Uses a timeout of 1. A result of -1 triggers serialPortError; other failures return null
        // with no log.
        val num = NativeUtils.readData(1, byteArray)
        if (num == 0) {
            LogUtils.i("readcard", "串口返回数据：${CodeUtil.bytesToHexString(byteArray)}")
            return byteArray
        } else if (num == -1) {
            LogUtils.i("readcard", "1")
            MmkvManager.context.get()?.let { appContext ->
                ReadCardManager.builder(appContext).buildCreate().getNSdk()?.serialPortError()
            }
        }
        return null
    }

    /**
     * 清除无效数据
     */
    fun readOtherMsg() {
        LogUtils.i("readcard", "清除无效数据")
        val byteArray = ByteArray(120)
        // Reads up to 120 bytes with a timeout of 0 and discards them, so leftover bytes are not
        // taken as the next reply; the result is ignored.
        NativeUtils.readData(0, byteArray)
    }

    /**
     * 写入数据
     */
    fun writeMsg(bytes: ByteArray): ByteArray {
        NativeUtils.writeData(bytes)
        // Returns the same array it was given, so a command can be sent and kept in one
        // expression.
        return bytes
    }


    /**
     * 读取真实卡号
     */
    fun readCardNumber(length: Int): String {
        val buffer = ByteArray(length)
        val num = NativeUtils.readData(1, buffer)
        if (num == 0) {
            LogUtils.i("readcard", "串口读取卡号返回数据：${CodeUtil.bytesToHexString(buffer)}")
            // When the first two bytes match the CMD_CheckSerialNumber header, bytes 2 to 7 become
            // a 12-character hex string.
            if (buffer[0] == LocalCmd.CMD_CheckSerialNumber[0] && buffer[1] == LocalCmd.CMD_CheckSerialNumber[1]) {
                val serialBytes = ByteArray(6)
                System.arraycopy(buffer, 2, serialBytes, 0, serialBytes.size)
                return CodeUtil.bytesToHexString(serialBytes)
            }
            return ""
        } else if (num == -1) {
            LogUtils.i("readcard", "串口读取卡号返回失败2：")
            MmkvManager.context.get()?.let { appContext ->
                ReadCardManager.builder(appContext).buildCreate().getNSdk()?.serialPortError()
            }
        } else if (num == -2) {
            LogUtils.i("readcard", "串口读取卡号返回失败3：")
            return ""
        }
        LogUtils.i("readcard", "串口读取卡号返回失败4：")
        return ""
    }


    /**
     * 关闭串口Java层和C层
     */
    fun closeUsb() {
        // Closes the streams before clearing mFd and closing the native port; the stream fields
        // keep their closed objects.
        mFileInputStream?.close()
        mFileOutputStream?.close()
        mFd = null
        NativeUtils.closeSerialport()
    }


}
