/*
 * Finds a USB HID card reader through Android's UsbManager, opens it and exchanges APDU frames
 * with it. initDevice stores the app id and listener, calls BoardCastUtils.registUsbBoard and
 * scans for a device with fixed vendor and product ids. If permission is already granted,
 * getChannle claims a HID interface, picks interrupt IN and OUT endpoints, then records
 * identifiers in Constant and SpManager on a coroutine and reports success to the listener. Writes
 * wrap an APDU in a length prefix plus the LocalCmdDK start bytes; reads return raw buffers or a
 * status-checked payload. Every transfer relies on the connection and endpoints that getChannle
 * leaves in the shared instance.
 */
package com.vallerex.local.usb_dk

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbHidDevicedk {

    /**
     * USB相关全局变量
     */
    private var usbDevice: UsbDevice? = null
    /**
     * Set in findDevice and reused by getUsbDevice for the permission check and by getChannle for
     * openDevice.
     */
    private var usbManager: UsbManager? = null
    private var usbInterface: UsbInterface? = null
    /**
     * Both endpoints are assigned only while null, so the first ones found are kept; closeUsb does
     * not clear them.
     */
    private var readEndpoint: UsbEndpoint? = null
    private var writeEndpoint: UsbEndpoint? = null
    private var initListener: InitListener? = null
    /**
     * Null until getChannle opens the device, and null again after closeUsb.
     */
    var usbConnection: UsbDeviceConnection? = null
    /**
     * Joined with the device id to build Constant.SNH once the channel is open.
     */
    private var appid = ""

    /**
     * 申请USB权限Action
     */
    private val permissionAction = "com.android.example.USB_PERMISSION"

    /**
     * 关闭USB
     */
    fun closeUsb() {
        // The interface is released before the connection is closed, because a closed connection
        // can no longer release it.
        usbConnection?.releaseInterface(usbInterface)
        usbConnection?.close()
        usbConnection = null
    }

    /**
     * 获取连接 USB 设备
     */
    fun findDevice(context: Context) {
        try {
            // Reset first so it stays false on every failure path; only the coroutine in
            // getChannle sets it back to true.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val devices = usbManager?.deviceList
            if (devices == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }
            for (device: UsbDevice in devices.values) {
                LogUtils.i("readcard", "vendorId: ${device.vendorId}, productId: ${device.productId}")
                // Only the first device matching both ids is used. The loop returns after handing
                // it on, so any later matches are ignored.
                if (device.vendorId == 1155 && device.productId == 22315) {
                    //此处判断是否为想要的那个设备
                    usbDevice = device
                    getUsbDevice(context)
                    return
                }
            }
            // Reached when the device list is empty or when no entry matched the ids.
            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常${e.message}")
        }
    }

    /**
     *  获取一个通道 usbChannle 接收数据
     */
    fun getChannle(context: Context) {
        try {
            usbDevice?.apply {
                // Interfaces are tried in order. After a failed HID interface, the connection is
                // closed and the loop moves on, so the listener can hear more than one failure
                // code.
                for (i: Int in 0 until interfaceCount) {
                    usbInterface = getInterface(i)
                    if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID) {
                        // A local copy gives a non-null interface for the endpoint loop below.
                        val hidInterface = usbInterface ?: continue
                        usbConnection = usbManager?.openDevice(usbDevice)
                        usbConnection?.apply {
                            setInterface(usbInterface)
                            // Passing true lets Android detach a kernel driver that holds the
                            // interface.
                            if (claimInterface(usbInterface, true)) {
                                for (j: Int in 0 until hidInterface.endpointCount) {
                                    val point: UsbEndpoint = hidInterface.getEndpoint(j)
                                    val direction: Int = point.direction
                                    val type: Int = point.type
                                    // Only interrupt endpoints qualify. The first IN and the first
                                    // OUT endpoint found are kept.
                                    if (readEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                        readEndpoint = point
                                    }
                                    if (writeEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                        writeEndpoint = point
                                    }
                                }
                                if (readEndpoint != null && writeEndpoint != null) {
                                    LogUtils.i("readcard", "设备初始化成功")
                                    // The launch runs asynchronously, so getChannle returns before
                                    // OPEN_USB is set and before the listener gets ININ_OK.
                                    GlobalScope.launch {
                                        Constant.firmwareVersion = ""
                                        withContext(Dispatchers.IO) {
                                            Constant.firmwareVersion = "1000"
                                            LogUtils.e(
                                                "readcard", "读卡器序列号: "
                                            )
                                            var deviceId = DevicesUtils.getDeviceId(context)
                                            Constant.hardwareNumber = ""
                                            // For example, appid "abc" and device id "xyz" give
                                            // "abc&&xyz".
                                            Constant.SNH = "${appid}&&$deviceId"
                                            SpManager.SNH = Constant.SNH
                                            SpManager.hardwareNumber = ""
                                        }
                                        Constant.OPEN_USB = true
                                        initListener?.onResponse(StatusCode.ININ_OK.code)
                                        // The reader is started through ReadCardManager only after
                                        // success is reported, and only while MmkvManager still
                                        // holds a context.
                                        MmkvManager.context.get()?.let {
                                            ReadCardManager.builder(it).buildCreate().nSdk?.usbOpenReadCard()
                                        }
                                    }
                                    return
                                } else {
                                    // Inside apply this closes the UsbDeviceConnection just
                                    // opened.
                                    close()
                                    initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                                    LogUtils.e("readcard", "usb通道打开失败")
                                }
                            } else {
                                close()
                                initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                                LogUtils.e("readcard", "没有找到 USB 设备接口")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常${e.message}")
        }
    }

    /**
     * 判断返回数据是否正确
     */
    fun getDKResultDataBytes(resultData: ByteArray?): Pair<Byte?, ByteArray?> {
        // Returns a pair of command byte and payload, or (null, null) for a null, short or failed
        // response. Byte 0 holds the length, byte 2 the command, bytes 3–4 the status, and the
        // payload starts at byte 5.
        var returnData = Pair<Byte?, ByteArray?>(null, null)
        if (resultData == null) return returnData
        try {
            if (resultData.size < 5) return returnData
            var len = resultData[0].toInt()
            // Converts the signed byte to unsigned, so 0xFF read as -1 becomes 255.
            if (len < 0) len += 256
            if (resultData[3] == 0x90.toByte() && resultData[4] == 0x00.toByte()) {
                val cmd = resultData[2]
                // Four header bytes come off the length. For example, len 0x0A with command 0x20
                // leaves 6, so bytes 5..10 are returned. For command 0x70, two more come off,
                // leaving bytes 5..8.
                len = len - 4
                if (len > 0) {
                    if (cmd == 0x70.toByte()) {
                        len = len - 2
                        returnData = if (len > 0) {
                            // If the length reaches past the buffer, copyOfRange throws; the catch
                            // leaves the result at (null, null).
                            cmd to resultData.copyOfRange(5, len + 5)
                        } else {
                            cmd to byteArrayOf(0x90.toByte(), 0x00.toByte())
                        }
                    } else {
                        returnData = cmd to resultData.copyOfRange(5, len + 5)
                    }
                } else {
                    // A frame with a success status but no payload yields the bytes 90 00 as its
                    // data.
                    return cmd to byteArrayOf(0x90.toByte(), 0x00.toByte())
                }
            } else {
                // Any status other than 90 00 is logged and gives (null, null).
                LogUtils.e("readcard", "返回数据错误码：" + BytesUtils.bytesToHexString(resultData.copyOfRange(3, 5)))
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "返回数据处理异常：${e.message}")
        }
        return returnData
    }

    /**
     * 获取 USB 设备
     */
    fun getUsbDevice(context: Context) {
        var hasPermission = false
        // When permission is missing, the request is asynchronous and getChannle is not reached on
        // this path.
        if (usbManager?.hasPermission(usbDevice) == false) {
            // setPackage keeps the broadcast inside the app. On API 31 and later the PendingIntent
            // must be mutable so the system can add the device and grant extras.
            val permissionIntent:PendingIntent = PendingIntent.getBroadcast(context, 0, Intent(permissionAction).setPackage(context.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            usbManager?.requestPermission(usbDevice, permissionIntent)
        } else {
            hasPermission = true
        }
        if (hasPermission) {
            getChannle(context)
        }
    }

    /**
     * 初始化设备
     */
    fun initDevice(context: Context, appid: String, listener: InitListener?) {
        this.appid = appid

        this.initListener = listener

        // Called before findDevice, which may request permission and so cause the permission
        // broadcast.
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }

    /**
     * 组装数据 DK 独有方式
     */
    fun pushDataFormat(apduByteArray: ByteArray = byteArrayOf()): ByteArray {
        // Empty input yields an empty frame, which usbWriteMsg would send as a zero-length
        // transfer.
        if (apduByteArray.isEmpty()) return byteArrayOf()
        // The length covers the start bytes plus the APDU. A total of 10 gives "a", padded to
        // "0a", which is one byte. A total of 300 gives "12c", padded to "012c", which is two
        // bytes.
        val len = Integer.toHexString(apduByteArray.size + LocalCmdDK.DK26ME_APDU_START.size)
        val returnBytes = if (apduByteArray.size + LocalCmdDK.DK26ME_APDU_START.size < 256) {
            BytesUtils.hexStringToBytes(if (len.length < 2) "0$len" else len)
        } else {
            BytesUtils.hexStringToBytes(if (len.length < 4) "0$len" else len)
        }
        return returnBytes + LocalCmdDK.DK26ME_APDU_START + apduByteArray
    }

    /**
     * 重启 USB
     */
    @TargetApi(21)
    fun restartUsb() {
        try {
            // Needs a prior getChannle. Because the endpoints are already non-null, the loop below
            // keeps the old endpoints.
            val hidInterface: UsbInterface = usbInterface ?: return
            usbConnection?.releaseInterface(hidInterface)
            usbConnection?.apply {
                setInterface(usbInterface)
                if (claimInterface(usbInterface, true)) {
                    for (j: Int in 0 until hidInterface.endpointCount) {
                        val point: UsbEndpoint = hidInterface.getEndpoint(j)
                        val direction: Int = point.direction
                        val type: Int = point.type
                        if (readEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            readEndpoint = point
                        }

                        if (writeEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            writeEndpoint = point
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "关闭读卡异常")
        }
    }

    /**
     * 读取返回值
     */
    fun usbReadDKMsg(size: Int, timeOut: Int = 500): Pair<Byte?, ByteArray?> {
        // Reads a raw buffer and passes it through the status and length check above.
        return getDKResultDataBytes(usbReadMsg(size, timeOut))
    }

    /**
     * 读取返回值
     */
    fun usbReadMsg(size: Int, timeOut: Int = 500): ByteArray? {
        // The returned buffer is always size bytes long, however many bytes arrived. Only a result
        // of -1 maps to null.
        val byteArray = ByteArray(size)
        val bulkTransfer = usbConnection?.bulkTransfer(readEndpoint, byteArray, size, timeOut)
        return if (bulkTransfer == -1) {
            null
        } else {
            byteArray
        }
    }

    /**
     * 读取返回值
     */
    fun usbReadMsg2(size: Int, timeOut: Int = 500): ByteArray? {
        var readLength = 0;
        var packetIndex = 0;
        // 剩余包数，由首包第二个字节给出
        var packetsLeft = 0;
        var writeIndex = 0;
        val returnData: ByteArray = ByteArray(size);
        // The packet read at packetsLeft 0 is the last one: no read is made past it.
        while (readLength < size && packetsLeft >= 0) {
            var byteArray = ByteArray(64)
            // Always reads fixed 64-byte packets with a 500 ms timeout; the timeOut argument is
            // not used. With no connection the !! throws.
            val bulkTransfer = usbConnection?.bulkTransfer(readEndpoint, byteArray, 64, 500)!!
            if (bulkTransfer < 0) {
                LogUtils.i("readcard", "usb返回数据异常：$packetIndex")
                LogUtils.i("readcard", "usb返回数据异常：${BytesUtils.bytesToHexString(byteArray)}")
                return null
            }
            if (packetIndex == 0) {
                // The first packet drops its 5-byte header, which leaves 59 bytes.
                packetsLeft = byteArray[1].toInt()
                byteArray = byteArray.copyOfRange(5, 64)
            } else if (packetsLeft == 0) {
                // In the last packet byte 0 sets the length. For example, 10 gives copyOfRange(2,
                // 9), which is 7 bytes.
                byteArray = byteArray.copyOfRange(2, byteArray[0] - 3 + 2)
            } else if (packetsLeft > 0) {
                // Middle packets drop a 2-byte header, which leaves 62 bytes.
                byteArray = byteArray.copyOfRange(2, 64)
            }
            if (packetsLeft < 0) {
                break
            }
            // minOf keeps each copy inside returnData. With size 100, the first packet fills 59
            // bytes and the second copies only 41 of its 62, and the loop stops when readLength
            // reaches 121.
            System.arraycopy(byteArray, 0, returnData, writeIndex, minOf(byteArray.size, size - writeIndex))
            writeIndex += byteArray.size
            readLength += byteArray.size
            packetIndex++;
            packetsLeft--;
        }
        // The whole size-byte buffer is returned, and any tail not written stays zero.
        LogUtils.i("readcard", "usbReadMsg2返回数据：${BytesUtils.bytesToHexString(returnData)}")
        return returnData
    }


    /**
     * 读取其他数据
     */
    fun usbReadOtherMsg() {
        LogUtils.i("readcard", "本地数据重置")
        val byteArray = ByteArray(64)
        // A short 150 ms read whose result is thrown away, used to drain a pending packet.
        usbConnection?.bulkTransfer(readEndpoint, byteArray, 64, 150)
    }

    /**
     * 写入APDU
     */
    fun usbWriteDKAPDUMsg(bytes: ByteArray): ByteArray? {
        // Frames the APDU with pushDataFormat and returns it if the transfer did not fail.
        return usbWriteMsg(pushDataFormat(bytes))
    }

    /**
     * 写入数据
     */
    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        val bulkTransfer = usbConnection?.bulkTransfer(writeEndpoint, bytes, bytes.size, 400)
        // -1, or no connection at all, maps to null; otherwise the bytes that were sent are returned.
        return when (bulkTransfer) {
            -1, null -> {
                LogUtils.i("readcard", "usbWriteMsg 写入数据异常")
                null
            }
            else -> {
                bytes
            }
        }
    }


    companion object {
        /**
         * Created on first access under a lock; all callers share one connection and one set of
         * endpoints.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UsbHidDevicedk()
        }
    }

}
