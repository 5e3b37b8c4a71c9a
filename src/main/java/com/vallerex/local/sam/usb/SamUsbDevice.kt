/*
 * Finds the SAM reader among attached USB devices by Constant.SAM_USB_VID and SAM_USB_PID, claims
 * one of its interfaces, and keeps the first IN and first OUT endpoints for bulk reads and writes.
 * The call chain is initDevice, then findDevice, then getUsbDevice, then ensurePermission, then
 * getChannle, and each step reports a StatusCode through the stored InitListener. When permission
 * is missing, a system request is sent and the chain ends there. Device, manager, connection and
 * endpoints are kept in fields shared by every method, and the companion init holds one shared
 * instance.
 */
package com.vallerex.local.sam.usb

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
import android.os.SystemClock
import com.vallerex.cache.MmkvManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.util.Arrays

/**
 *SAM卡连接USB设备
 */
class SamUsbDevice {
    private var usbDevice: UsbDevice? = null                    //USB设备
    var usbConnection: UsbDeviceConnection? = null              //USB连接
    /**
     * Kept across calls: getChannle assigns them only while null, so endpoints from an earlier run
     * stay in use.
     */
    private var readEndpoint: UsbEndpoint? = null               //读数据
    private var writeEndpoint: UsbEndpoint? = null              //写数据
    private var usbInterface: UsbInterface? = null              //Usb接口
    private var usbManager: UsbManager? = null                  //USB接口管理器
    /**
     * Set by initDevice; findDevice and getChannle send all of their results through it.
     */
    private var initListener: InitListener? = null              //初始化监听
    /**
     * Action of the broadcast that carries the user's answer to the permission request.
     */
    private val usbPermissionAction = "com.android.example.USB_PERMISSION"

    companion object {
        /**
         * Single instance created on first access under a lock.
         */
        val init: SamUsbDevice by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SamUsbDevice() }
    }

    //是否已获得usb设备权限
    private fun ensurePermission(context: Context): Boolean {
        //如果没有权限则申请
        if (usbManager != null && !usbManager!!.hasPermission(usbDevice)) {
            // Android 12 and later need a mutability flag; mutable so the system can add the device
            // and the grant, and aimed at this app, as Android 14 allows no mutable implicit intent.
            val usbPermissionIntent = PendingIntent.getBroadcast(
                context, 0, Intent(usbPermissionAction).setPackage(context.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            // The request is asynchronous: the answer comes back as a broadcast carrying
            // usbPermissionAction, and returning false keeps getUsbDevice from opening the channel
            // now.
            usbManager?.requestPermission(usbDevice, usbPermissionIntent)
            return false
        }
        return true
    }

    /**
     * 关闭usb设备
     */
    fun close(context: Context) {
        try {
            usbConnection?.let {
                // Only the connection is closed; the fields keep their references, and OPEN_USB is
                // cleared even when there was no connection.
                it.close()
            }
            Constant.OPEN_USB = false
            BoardCastUtils.unRegistUsb(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     *查找系统设备
     */
    fun findDevice(context: Context) {
        try {
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val devices = usbManager?.deviceList
            if (devices == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }
            LogUtils.e(
                "readcard",
                "SAM_USB_VID=${Constant.SAM_USB_VID},SAM_USB_PID=${Constant.SAM_USB_PID}"
            )
            // The first device matching both IDs is used and later matches are ignored; with no
            // match the listener gets USB_NOREADCARD_CODE.
            for (usbDev in devices.values) {
                LogUtils.e(
                    "readcard",
                    "vendorId=${usbDev.vendorId},productId=${usbDev.productId}"
                )
                //符合对应的产品ID
                if (usbDev.vendorId == Constant.SAM_USB_VID && usbDev.productId == Constant.SAM_USB_PID
                ) {
                    usbDevice = usbDev
                    getUsbDevice(context)
                    return
                }
            }
            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /**
     * 获取数据流
     */
    fun getChannle(context: Context) {
        try {
            val time = SystemClock.elapsedRealtime()
            usbDevice?.let {
                // Each interface opens a new connection. When claimInterface fails, the code
                // reports USB_NOINTERFACE_CODE, closes that connection and moves on, so the
                // listener can hear this code several times before a later interface succeeds.
                for (i in 0 until it.interfaceCount) {
                    usbInterface = it.getInterface(i)
                    LogUtils.e("readcard", "interfaceClass=" + usbInterface?.interfaceClass)
                    //查找接口
                    usbInterface?.let { usbInter ->
                        usbConnection = usbManager?.openDevice(usbDevice)
                        LogUtils.i("readcard", "openUSBDevice耗时:" + (SystemClock.elapsedRealtime() - time) + "ms")
                        usbConnection?.let connect@{ connect ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // setInterface needs API 21, so older systems rely on
                                // claimInterface alone.
                                connect.setInterface(usbInterface)
                            }
                            //与设备交换数据
                            if (connect.claimInterface(usbInter, true)) {
                                for (j in 0 until usbInter.endpointCount) {
                                    //遍历接口获取读写接口
                                    val endPoint: UsbEndpoint = usbInter.getEndpoint(j)
                                    val direction: Int = endPoint.direction
                                    // Only the first IN endpoint and the first OUT endpoint found
                                    // are kept.
                                    if (readEndpoint == null && direction == UsbConstants.USB_DIR_IN) {
                                        readEndpoint = endPoint
                                    }
                                    if (writeEndpoint == null && direction == UsbConstants.USB_DIR_OUT) {
                                        writeEndpoint = endPoint
                                    }
                                }
                                if (readEndpoint == null || writeEndpoint == null) {
                                    initListener?.onResponse(
                                        StatusCode.USB_NOCHANNLE_CODE.code
                                    )
                                    LogUtils.e("readcard", "usb通道打开失败")
                                    connect.close()
                                    // return@connect leaves only this let block, so the loop goes
                                    // on to the next interface.
                                    return@connect
                                }
                                LogUtils.i("readcard", "设备初始化成功")
                                // The device id and OPEN_USB are set only once both endpoints
                                // exist.
                                Constant.SNH = DevicesUtils.getDeviceId(context)
                                Constant.OPEN_USB = true
                                initListener?.onResponse(StatusCode.ININ_OK.code)
                                // After success it starts USB card reading through the
                                // ReadCardManager built from the stored context; this is skipped
                                // when that context reference returns null.
                                MmkvManager.context.get()?.let {
                                    ReadCardManager.builder(it).buildCreate().getNSdk()?.usbOpenReadCard()
                                }
                                // Ends the whole method, so no later interface is opened.
                                return
                            } else {
                                initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                                LogUtils.e("readcard", "没有找到 USB 设备接口")
                                connect.close()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }
    }

    /**
     * 获取usb设备
     */
    fun getUsbDevice(context: Context) {
        // getChannle runs here only if permission is already held.
        if (ensurePermission(context)) {
            getChannle(context)
        }
    }

    /**
     * USB 读卡插入拔出广播
     */
    fun initDevice(context: Context, initListener: InitListener?) {
        // The listener must be stored before findDevice, because every result is reported through
        // it.
        this.initListener = initListener
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }

    /**
     * 设备读取数据
     */
    fun read(length: Int): ByteArray {
        // Passes -1 as the timeout to the two-argument read.
        return read(length, -1)
    }

    /**
     * 设备读取数据
     */
    fun read(length: Int, timeout: Int): ByteArray {
        // Always returns a length-sized array; the bulkTransfer count is dropped, so with no
        // connection the result is all zeros.
        val bytes = ByteArray(length)
        usbConnection?.apply {
            bulkTransfer(readEndpoint, bytes, length, timeout)
        }
        return bytes
    }

    /**
     * 设备写入数据
     */
    fun write(writeBytes: ByteArray) {
        // Pads the command to a fixed 64-byte frame, so the 10-byte cmd_status is followed by 54
        // zeros; a writeBytes longer than 64 makes arraycopy throw.
        val tmp = ByteArray(64)
        System.arraycopy(writeBytes, 0, tmp, 0, writeBytes.size)
        write(tmp, 0, 64)
    }

    /**
     * 设备写入数据
     */
    fun write(writeBytes: ByteArray, length: Int) {
        write(writeBytes, 0, length)
    }

    /**
     * 设备写入数据
     */
    fun write(writeBytes: ByteArray, offset: Int, length: Int) {
        // With offset 0 the array is sent as it is, and length bytes go out from its start.
        var cpBytes: ByteArray = writeBytes
        if (offset != 0) {
            cpBytes = Arrays.copyOfRange(writeBytes, offset, length)
        }
        writeEndpoint?.let {
            // Uses a 1000 ms timeout and ignores the result; nothing is sent while the endpoint or
            // the connection is null.
            usbConnection?.bulkTransfer(it, cpBytes, length, 1000)
        }
    }
}
