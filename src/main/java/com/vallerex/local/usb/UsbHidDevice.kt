/*
 * Finds a USB HID card reader by vendor and product id, gets permission for it, claims its HID
 * interface and interrupt endpoints, and exchanges 64-byte reports with it. Control runs
 * initDevice → findDevice → getUsbDevice → checkOrRequestPermission → getChannle. Once both
 * endpoints are found, getChannle asks the reader for its firmware version and serial number in a
 * coroutine and reports the outcome through the stored InitListener. The read and write helpers
 * all go through the shared usbConnection and endpoints, so they only reach the reader after
 * getChannle has set them. Results are also written to Constant and SpManager fields for other
 * code.
 */
package com.vallerex.local.usb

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
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance is meant to be shared through the companion's instance, so these fields act as
 * process-wide reader state.
 */
class UsbHidDevice {
    private var usbDevice: UsbDevice? = null
    private var usbManager: UsbManager? =null

    private var usbInterface: UsbInterface? = null
    private var readEndpoint: UsbEndpoint? = null  //USB读数据的管道
    private var writeEndpoint: UsbEndpoint? = null  //USB写数据的管道
    private var initListener: InitListener?=null
    var usbConnection: UsbDeviceConnection? = null  //USB通信连接管理
    /**
     * Set by initDevice and used in getChannle as the first part of the SNH value.
     */
    private var appid = ""

    //关闭USB
    fun closeUsb() {
         // The interface is released before the connection closes; nulling the field makes the
         // later ?. calls skip the transfer instead of using a closed connection.
         usbConnection?.releaseInterface(usbInterface)
         usbConnection?.close()
         usbConnection = null
    }

    /** 获取设备  */
    fun findDevice(context: Context) {
        try {
            // Cleared at the start of every scan so a flag left true from an earlier session does
            // not stand while the reader is looked up again; only the success path in getChannle
            // sets it back to true.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            /**获取设备管理  */
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            // deviceList maps device names to devices; only its values are scanned below.
            val devices = usbManager?.deviceList
            if (devices == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }
            val iterator = devices.values.iterator() // 得到HashMap对象的Values值
            while (iterator.hasNext()) {  // 遍历USB设备HashMap
                val device = iterator.next()
                LogUtils.i("readcard", "vendorId: " + device.vendorId + ", productId: " + device.productId)
                // The first device whose vendor and product ids both match the configured pair is
                // taken, and any later matches are ignored.
                if (device.vendorId == Constant.USB_VID && device.productId == Constant.USB_PID) {  // 判断是否为读卡器
                    usbDevice = device //获取到读卡设备
                    // Returns right after handing off, so the no-reader response below is sent
                    // only when no device matched.
                    getUsbDevice(context)
                    return
                }
            }
            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (ex: Exception) {
            // Any exception during the scan, including the cast of the system service, is turned
            // into one listener status code rather than thrown to the caller.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + ex.message)
        }
    }

    /** 获取管道  */
    fun getChannle(context: Context) {
        try {
            // Returns without calling the listener when findDevice has not stored a device.
            if (usbDevice == null) return
            val count = usbDevice!!.interfaceCount
            for (i in 0 until count) {
                // 获取设备接口
                usbInterface = usbDevice!!.getInterface(i)
                //  usb_class_hid代表是hid
                if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID && usbInterface != null) {
                    // The interface loop keeps going when openDevice returns null or a claim
                    // fails, so a later HID interface can still be tried.
                    usbConnection = usbManager?.openDevice(usbDevice)
                    if (usbConnection != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            usbConnection!!.setInterface(usbInterface)
                        }
                        // force = true detaches any kernel driver bound to the interface so this
                        // app can claim it.
                        if (usbConnection!!.claimInterface(usbInterface, true)) {
                            //  输入输出端点
                            val epCount = usbInterface!!.endpointCount
                            for (idx in 0 until epCount) {
                                val ep = usbInterface!!.getEndpoint(idx)
                                val direction = ep.direction
                                val type = ep.type
                                // 接收中断读管道
                                if (readEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                    readEndpoint = ep
                                }
                                // 发送中断写管道
                                if (writeEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                    writeEndpoint = ep
                                }
                            }
                            // Both directions are needed, because every exchange below is a write
                            // followed by a read.
                            if (readEndpoint != null && writeEndpoint != null) {
                                LogUtils.i("readcard", "设备初始化成功")
                                // The method returns at once; the listener is called later from
                                // this coroutine, so it runs on a background thread and not on the
                                // caller's thread.
                                GlobalScope.launch {
                                    withContext(Dispatchers.IO) {
                                        usbWriteMsg(LocalCmd.CMD_FirmwareVersion)
                                        val firmware = usbReadMsg(64)
                                        if (firmware != null) {
                                            // Characters 4 to 7 of the hex string are taken; if
                                            // the helper yields two characters per byte, these are
                                            // reply bytes 2 and 3.
                                            Constant.firmwareVersion = BytesUtils.bytesToHexString(firmware).substring(4, 8)
                                        }
                                        LogUtils.e("readcard", "固件版本: "+Constant.firmwareVersion)
                                        usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                                        // Gives the reader a short pause between the serial
                                        // request and reading its reply.
                                        delay(10)
                                        val serialNumber = usbReadNumberMsg(64)
                                        val deviceId = DevicesUtils.getDeviceId(context)
                                        Constant.hardwareNumber = serialNumber;
                                        // Joins appid, serial and device id with '&', for example
                                        // appid "A" and serial "S" give "A&S&" followed by the
                                        // device id.
                                        Constant.SNH = ("$appid&$serialNumber&$deviceId")
                                        SpManager.SNH = Constant.SNH
                                        SpManager.hardwareNumber = serialNumber
                                    }
                                    // An empty serial means the read failed or its header did not
                                    // match, and this is the only thing that marks initialisation
                                    // as failed.
                                    if (Constant.hardwareNumber.isEmpty()) {
                                        Constant.OPEN_USB = false
                                        initListener?.onResponse(StatusCode.ININ_FAILE.code)
                                        return@launch
                                    }
                                    Constant.OPEN_USB = true
                                    initListener?.onResponse(StatusCode.ININ_OK.code)
                                    // Starts reading cards only after the flag is set and the
                                    // listener is told, and only if the stored context is still
                                    // there.
                                    MmkvManager.context.get()?.let { ReadCardManager.builder(it).buildCreate().getNSdk()?.usbOpenReadCard() }
                                }
                                // Stops the interface loop after success so the open connection is
                                // not closed below.
                                return
                            }
                            initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                            LogUtils.e("readcard", "usb通道打开失败")
                        } else {
                            initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                            LogUtils.e("readcard", "没有找到 USB 设备接口")
                        }
                        // Reached only when this interface failed; its connection is not kept.
                        closeUsb()
                    }
                }
            }
        } catch (ex: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + ex.message)
        }
    }

    /**
     * Stores appid and listener before the scan, since findDevice and getChannle report through
     * the listener.
     */
    fun initDevice(context: Context,appid: String,initListener: InitListener?) {
        this.appid = appid
        this.initListener = initListener
        //注册广播
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }

    /**
     * 检查或者申请 USB 权限
     *
     * @param context
     * @return true 表示有权限
     */
    private fun checkOrRequestPermission(context: Context): Boolean {
        // With no manager set, this returns true and the channel is opened without a permission
        // check.
        if (usbManager != null && !usbManager!!.hasPermission(usbDevice)) {
            // Android 12 and later need a mutability flag; mutable so the system can add the device
            // and the grant, and aimed at this app, as Android 14 allows no mutable implicit intent.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(permissionAction).setPackage(context.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The grant arrives later as a broadcast with permissionAction; on this path false is
            // returned and getChannle is not called.
            usbManager?.requestPermission(usbDevice, pendingIntent)
            return false
        }
        return true
    }

    /**
     * 获取 USB 设备并打开
     */
    fun getUsbDevice(context:Context) {
        // 检查 USB 权限
        if (checkOrRequestPermission(context)) {
            getChannle(context)
        }
    }

    /**
     * 发现设备后申请权限的标识符
     */
    private val permissionAction = "com.android.example.USB_PERMISSION"


    //重启USB 部分设备需要
    fun restartUsb() {
        try {
            // Re-claims on the existing connection without reopening the device; endpoints already
            // found are kept because the loop only fills null fields.
            if (usbInterface!=null){
                usbConnection?.releaseInterface(usbInterface)
                if (usbConnection != null) {
                    usbConnection!!.setInterface(usbInterface)
                    if (usbConnection!!.claimInterface(usbInterface, true)) {
                        //  输入输出端点
                        val epCount = usbInterface!!.endpointCount
                        for (idx in 0 until epCount) {
                            val ep = usbInterface!!.getEndpoint(idx)
                            val direction = ep.direction
                            val type = ep.type
                            // 接收中断读管道
                            if (readEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                readEndpoint = ep
                            }
                            // 发送中断写管道
                            if (writeEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                writeEndpoint = ep
                            }
                        }
                    }
                }
            }
        }catch (ex:Exception){
            LogUtils.i("readcard","关闭读卡异常")
        }

    }

    fun usbReadFindCardMsg(max: Int): ByteArray? {
        // The transfer result is not checked here; success is judged only by the first byte of the
        // buffer.
        val usbBytes = ByteArray(max)
        //500毫秒超时
        usbConnection?.bulkTransfer(readEndpoint, usbBytes, max, 500)
        // Only byte 0 is compared with CMD_AutoScan_ID_OK, so any reply starting with that byte
        // counts as a found card.
        if (usbBytes[0] == LocalCmd.CMD_AutoScan_ID_OK[0]){
            LogUtils.i("readcard", "usb寻卡成功：")
            return usbBytes
        }else {
            return null
        }
    }

    /*usb读取首个信息*/
    fun usbReadFirstMsg(max: Int): ByteArray? {
        val usbBytes = ByteArray(max)
        //1秒超时 没有数据时为-1
        val receiveCode = usbConnection?.bulkTransfer(readEndpoint, usbBytes, max, 1000)
        // Only -1 is treated as failure; any other count returns the whole max-sized buffer,
        // zero-padded past the bytes received.
        if (receiveCode == -1) {
            LogUtils.i("readcard", "usb返回数据异常5：")
            return null
        }
        return usbBytes
    }

    /*usb读取*/
    fun usbReadMsg(max: Int): ByteArray? {
        val usbBytes = ByteArray(max)
        //500毫秒超时 没有数据时为-1
        val receiveCode = usbConnection?.bulkTransfer(readEndpoint, usbBytes, max, 500)
        LogUtils.i("readcard", "usb返回数据：" + CodeUtil.bytesToHexString(usbBytes))
        // The buffer is logged before this check, so a failed read still logs a zero-filled
        // buffer.
        if (receiveCode == -1) {
            LogUtils.i("readcard", "usb返回数据异常1：")
            return null
        }
        return usbBytes
    }


    /*usb分包读取，每包取60字节*/
    fun usbReadMsg2(max: Int): ByteArray? {
        val usbBytes2 = ByteArray(max)
        var j = 0
        var i = 0
        // Each round reads one 64-byte report but keeps only its first 60 bytes; for max = 150 it
        // reads three reports and copies 60 bytes to offset 0, 60 to offset 60, and 30 to offset
        // 120.
        while (i < max) {
            val usbBytes = ByteArray(64)
            //500毫秒超时 没有数据时为-1
            val receiveCode = usbConnection?.bulkTransfer(readEndpoint, usbBytes, 64, 500)!!
            if (receiveCode < 0) {
                LogUtils.i("readcard", "usb返回数据异常：$j")
                return null
            }
            // The last round copies only the bytes still missing, so usbBytes2 never overflows.
            if (max - i > 60) {
                System.arraycopy(usbBytes, 0, usbBytes2, 60 * j, 60)
            } else {
                System.arraycopy(usbBytes, 0, usbBytes2, 60 * j, max - i)
            }
            i += 60
            j++
        }
        LogUtils.i("readcard", "usb返回数据：" + CodeUtil.bytesToHexString(usbBytes2))
        return usbBytes2
    }

    /**
     * 读取设备序列号
     * @param max 读取长度
     */
    fun usbReadNumberMsg(max: Int): String {
        val usbBytes = ByteArray(max)
        //1秒超时 没有数据时为-1
        val receiveCode = usbConnection?.bulkTransfer(readEndpoint, usbBytes, max, 1000)
        // Returning "" instead of null lets getChannle treat both a failed read and a wrong header
        // as an empty serial.
        if (receiveCode == -1) {
            LogUtils.i("readcard", "usb返回数据异常4：")
            return ""
        }
        // The reply must start with the same two bytes as CMD_CheckSerialNumber to count as a
        // serial response.
        if (usbBytes[0] == LocalCmd.CMD_CheckSerialNumber[0] && usbBytes[1] == LocalCmd.CMD_CheckSerialNumber[1]) {
            val serial = ByteArray(6)
            // Reply bytes 2 to 7 hold the six serial bytes, returned as a hex string.
            System.arraycopy(usbBytes, 2, serial, 0, 6)
            return CodeUtil.bytesToHexString(serial)
        }
        return ""
    }

    fun usbReadOtherMsg() {
        LogUtils.i("readcard", "本地数据重置")
        val usbBytes = ByteArray(64)
        // Reads one report with a short timeout and throws it away, so a pending reply does not
        // get mixed into the next exchange.
        usbConnection?.bulkTransfer(readEndpoint, usbBytes, usbBytes.size, 150)
    }

    /*usb读取*/
    fun usbReadUidMsg(max: Int): ByteArray? {
        val usbBytes = ByteArray(max)
        //1秒超时 没有数据时为-1
        val receiveCode = usbConnection?.bulkTransfer(readEndpoint, usbBytes, max, 1000)
        if (receiveCode == -1) {
            LogUtils.i("readcard", "usb返回数据异常5：")
            return null
        }
        // Either of the two UID reply headers is accepted; the caller gets the full buffer and has
        // to tell which one it was.
        if (usbBytes[0] == LocalCmd.Cmd_UidFE_OK[0] && usbBytes[1] == LocalCmd.Cmd_UidFE_OK[1]) {
            return usbBytes
        } else if (usbBytes[0] == LocalCmd.Cmd_Uid_OK[0] && usbBytes[1] == LocalCmd.Cmd_Uid_OK[1]) {
            return usbBytes
        }
        return null
    }



    //读取设备返回  包含 ok、no 和超时重试
    fun usbReadUpgrade(max: Int, tryCount: Int = 0): ByteArray? {
        val usbBytes = ByteArray(max)
        //90毫秒超时 没有数据时为-1
        val receiveCode = usbConnection?.bulkTransfer(readEndpoint, usbBytes, max, 90)
        // A reply starting with the first two-byte prefix is returned; one starting with the
        // second prefix gives null without retrying.
        return if (usbBytes[0] == 0x6f.toByte() && usbBytes[1] == 0x6b.toByte()){
            usbBytes
        }else if (usbBytes[0] == 0x6e.toByte() && usbBytes[1] == 0x6f.toByte()){
            null
        } else if (receiveCode == -1 && tryCount<10){
            Thread.sleep(10)
            usbReadUpgrade(max,tryCount+1)
        }else {
            null
        }
    }


    /*usb写数据*/
    fun usbWriteMsg(msg: ByteArray): ByteArray? {
        val buff = ByteArray(64)
        // msg is copied into a zeroed 64-byte report, so it must be at most 64 bytes or arraycopy
        // throws; shorter messages are padded with zeros.
        System.arraycopy(msg, 0, buff, 0, msg.size)
        //400毫秒超时 写失败时为-1
        val writeCode = usbConnection?.bulkTransfer(writeEndpoint, buff, buff.size, 400)
        if (writeCode == -1) {
            LogUtils.i("readcard", "usb写入数据异常")
            return null
        }
        return buff
    }

    //发送升级数据
    fun usbWriteUpgrade(msg: ByteArray): ByteArray? {
        val buff = ByteArray(64)
        System.arraycopy(msg, 0, buff, 0, msg.size)
        //400毫秒超时 写失败时为-1
        val writeCode = usbConnection?.bulkTransfer(writeEndpoint, buff, buff.size, 400)
        if (writeCode == -1) {
            return null
        }
        return buff
    }


    companion object {
         /**
          * The synchronized lazy creates the single instance on first access, even when several
          * threads ask for it at once.
          */
         private val usb: UsbHidDevice by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UsbHidDevice() }

         val instance: UsbHidDevice
             get() = usb
    }

}
