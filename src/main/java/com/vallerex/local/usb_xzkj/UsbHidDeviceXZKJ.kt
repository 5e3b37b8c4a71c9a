/*
 * Finds a card reader on USB by vendor and product id, obtains permission, claims its HID
 * interface and picks one interrupt IN and one interrupt OUT endpoint, then exchanges framed
 * packets with it. initDevice starts the chain: findDevice picks the device, getUsbDevice checks
 * permission, and getChannle opens the connection and starts a coroutine that reads the firmware
 * version and serial number and reports the outcome to the stored InitListener. pushDataFormat
 * builds outgoing frames of 06 02, a two-byte length, command and data, an XOR check byte and 03,
 * and getResultDataBytes takes the payload out of replies. All reads and writes share the one
 * connection and endpoint pair held in this singleton, so each write is followed by a read on the
 * same endpoints.
 */
package com.vallerex.local.usb_xzkj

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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 读卡器
 */
class UsbHidDeviceXZKJ {
    companion object {
        /**
         * Built on the first getInstance call; SYNCHRONIZED means concurrent first calls still
         * create only one object, so every caller shares the same connection, endpoints and
         * listener.
         */
        private val usb: UsbHidDeviceXZKJ by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { UsbHidDeviceXZKJ() }

        fun getInstance(): UsbHidDeviceXZKJ = usb
    }

    // USB device
    private var usbManager: UsbManager? = null
    /**
     * Set by findDevice to the first attached device whose vendor and product ids match; later
     * steps use it without searching again.
     */
    private var device: UsbDevice? = null
    /**
     * getChannle assigns each interface it examines here, so after its loop this holds either the
     * HID interface it claimed or the last interface it looked at.
     */
    private var usbInterface: UsbInterface? = null
    /**
     * Filled only while null, in getChannle and restartUsb; closeUsb does not clear it, so an
     * endpoint found earlier is kept on later calls.
     */
    private var readEndpoint: UsbEndpoint? = null
    private var writeEndpoint: UsbEndpoint? = null
    /**
     * Nulled by closeUsb; the read and write helpers skip the transfer when it is null, except
     * usbReadMsg2, whose !! throws instead.
     */
    var usbConnection: UsbDeviceConnection? = null
    private var initListener: InitListener? = null
    /**
     * Stored by initDevice and used only as the first part of the SNH string built in getChannle.
     */
    private var appid = ""


    // 定义权限动作名称
    private val usbPermissionAction = "com.android.example.USB_PERMISSION"
    // 请求 USB 权限
    private fun requestUsbPermission(context: Context):Boolean {
        // Asks only when the manager exists and the device lacks permission, and then returns
        // false: the grant arrives later as a broadcast with usbPermissionAction, so getChannle is
        // not reached from here on that path.
        if (usbManager != null && usbManager?.hasPermission(device) != true) {
            // 请求 USB 权限
            // Android 12 and later need a mutability flag; mutable so the system can add the device
            // and the grant, and aimed at this app, as Android 14 allows no mutable implicit intent.
            val permissionIntent = PendingIntent.getBroadcast(context, 0, Intent(usbPermissionAction).setPackage(context.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            usbManager?.requestPermission(device, permissionIntent)
        }else{
            // Permission is already held, so the caller can open the channel at once.
            return true;
        }
        return false
    }

    /**
     * 关闭连接收发器
     */
    fun closeUsb(){
        // Releases the claim before closing. usbInterface and the endpoints stay set, but because
        // the connection is nulled, restartUsb returns early until getChannle opens a new one.
        usbConnection?.releaseInterface(usbInterface)
        usbConnection?.close()
        usbConnection = null
    }


    /**
     * 初始化获取设备信息
     */
    fun findDevice(context: Context) {
        try {
            // Cleared first so OPEN_USB reads as closed until a later successful initialisation in
            // getChannle sets it again.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val devices = usbManager?.deviceList
            if (devices == null){
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }
            // Stops at the first device matching USB_XZKJ_VID and USB_XZKJ_PID; any further
            // matching reader is ignored.
            for (device in devices.values) {
                LogUtils.i("readcard",
                    "vendorId: " + device.vendorId + ", productId: " + device.productId
                )
                if (device.vendorId == Constant.USB_XZKJ_VID && device.productId == Constant.USB_XZKJ_PID){
                    this.device = device
                    // Returns straight after, so the no-reader code below is sent only when no
                    // device matches.
                    getUsbDevice(context)
                    return
                }
            }
            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        }catch (e: Exception){
            // Every exception in the search is reported as the same system-error code; the message
            // goes only to the log.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }


    /**
     * 获取接口是数据流，并获取固件版本以及产品序列号
     */
    fun getChannle(context: Context) {
        try {
            if (device == null)
                return
            val interfaceCount = device!!.interfaceCount
            // Interfaces are tried in order. The first HID interface that gives a connection, an
            // exclusive claim and both endpoints wins; an interface that fails is closed and the
            // loop moves on.
            for (i in 0 until interfaceCount) {
                this.usbInterface = device!!.getInterface(i)
                val usbInterface = this.usbInterface
            // 检查接口是否是 HID 接口
                if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID && usbInterface != null) {
                    // 获取设备连接
                    usbConnection = usbManager?.openDevice(device)
                    if (usbConnection ==null)
                        continue

                    // 判断系统版本是不是大于安卓5.0以上的版本
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        usbConnection?.setInterface(usbInterface)
                    }
                    // 尝试独占接口
                    if (!usbConnection!!.claimInterface(usbInterface, true)) {
                        // 无法获得接口的独占访问权限
                        initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                        LogUtils.e("readcard", "没有找到 USB 设备接口")
                        // The forced claim failed. The code is reported and the connection closed
                        // before the next interface is tried, so a later interface can still
                        // succeed after this code was sent.
                        closeUsb()
                        continue
                    }

                    // 获取 USB 接口的端点数量
                    val endpointCount: Int = usbInterface.endpointCount

                    // 遍历端点并检查输入和输出端点的方向
                    for (ep in 0 until endpointCount) {
                        val endpoint: UsbEndpoint = usbInterface.getEndpoint(ep)
                        val direction: Int = endpoint.direction
                        val type: Int = endpoint.type
                        // Only the first interrupt IN and the first interrupt OUT endpoint are
                        // taken; continue skips the OUT test for an endpoint just taken as IN.
                        if (readEndpoint == null) {
                            if (direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                readEndpoint = endpoint
                                continue
                            }
                        }
                        if (writeEndpoint == null) {
                            if (direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                writeEndpoint = endpoint
                                continue
                            }
                        }
                    }
                    // A missing endpoint means no channel. Endpoints are not reset, so one found
                    // on an earlier interface still counts here.
                    if (readEndpoint == null || writeEndpoint == null){
                        initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                        LogUtils.e("readcard", "usb通道打开失败")
                        closeUsb()
                        continue
                    }

                    // From here the work runs in a coroutine and getChannle returns at once, so
                    // the listener gets the success or failure code only after the exchanges below
                    // finish.
                    LogUtils.i("readcard", "设备初始化成功")
                    //获取固件版本
                    GlobalScope.launch {
                        // Cleared so the empty check below shows whether this run obtained a
                        // version.
                        Constant.firmwareVersion = ""
                        withContext(Dispatchers.IO) {
                            // Drains any stale reply, then waits 100 ms before the command and 20
                            // ms before reading, so the read gets the answer to this write.
                            usbReadOtherMsg()
                            delay(100)
                            usbWriteMsg(pushDataFormat(LocalCmdXZKJ.CMD_FirmwareVersion))
                            delay(20)
                            // The 64-byte reply is parsed as a frame; a bad frame or a failed read
                            // leaves the version empty.
                            usbReadMsg(64)?.let {
                                getResultDataBytes(it)?.let { data ->
                                    Constant.firmwareVersion = String(data, Charsets.UTF_8)
                                }
                            }
                            // One retry after 50 ms if the first attempt gave nothing. The version
                            // is only logged and does not decide success.
                            if (Constant.firmwareVersion.isEmpty()) {
                                delay(50)
                                usbWriteMsg(pushDataFormat(LocalCmdXZKJ.CMD_FirmwareVersion))
                                delay(20)
                                usbReadMsg(64)?.let {
                                    getResultDataBytes(it)?.let { data ->
                                        Constant.firmwareVersion = String(data, Charsets.UTF_8)
                                    }
                                }
                            }
                            LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")

                            //获取读卡器序列号
                            usbReadOtherMsg()
                            delay(100)
                            usbWriteMsg(pushDataFormat(LocalCmdXZKJ.CMD_ReadSerialNumber))
                            delay(20)
                            // The serial number is the hex text of the reply payload; an empty
                            // string here makes initialisation fail below.
                            val serialNumber = usbReadNumberMsg(64)
                            LogUtils.e("readcard", "读卡器序列号: $serialNumber")
                            val deviceId = DevicesUtils.getDeviceId(context)
                            Constant.hardwareNumber = serialNumber
                            // Example: appid A1, serial 0A0B and device id D give SNH A1&0A0B&D.
                            // SpManager also stores SNH and the serial.
                            Constant.SNH = "${appid}&${serialNumber}&${deviceId}"
                            SpManager.SNH = Constant.SNH
                            SpManager.hardwareNumber = serialNumber
                            //初始化语音设置
                            delay(50)
                            // The voice command chosen by Constant.OPEN_VOICE is the last write of
                            // the setup sequence.
                            return@withContext  if (Constant.OPEN_VOICE)
                                usbWriteMsg(pushDataFormat(LocalCmdXZKJ.cmd_voice_open))
                            else
                                usbWriteMsg(pushDataFormat(LocalCmdXZKJ.cmd_voice_close))
                        }

                        // Success depends only on a non-empty serial number. On success OPEN_USB
                        // becomes true, and the read-card SDK is told to open if an app context is
                        // held.
                        if (Constant.hardwareNumber.isEmpty()) {
                            Constant.OPEN_USB = false
                            initListener?.onResponse(StatusCode.ININ_FAILE.code)
                        } else {
                            Constant.OPEN_USB = true
                            initListener?.onResponse(StatusCode.ININ_OK.code)
                            MmkvManager.context.get()?.let { appContext ->
                                ReadCardManager.builder(appContext)
                                    .buildCreate().getNSdk()?.let {
                                    it.usbOpenReadCard()
                                }
                            }
                        }
                    }
                    // Returns after starting the coroutine, so no further interface is opened.
                    return
                }
            }
        }catch (e: Exception){
            // Only exceptions thrown before the coroutine starts reach this block; the coroutine's
            // own exceptions are not caught here.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }
    }


    /**
     * 获取 data 数据
     */
    fun getResultDataBytes(resultData: ByteArray): ByteArray?{
        // Reply layout: bytes 0 and 1 are 06 02, bytes 2 and 3 are a length read as hex with the
        // high byte first, bytes 4 and 5 must both be zero, and the payload starts at byte 6.
        // Example: 06 02 00 05 00 00 41 42 43 gives length 5 and payload bytes 6 to 8, which are
        // 41 42 43. A reply too short for its length throws inside the try and yields null.
        try {
            // 检查 STX "06 02" 值
            if (!(resultData[0] == 0x06.toByte() && resultData[1] ==0x02.toByte())) return null // STX "06 02" 值错误
            // 获取 EXT 值
            val ext = resultData.copyOfRange(4,6)
            if (!(ext[0] == 0x00.toByte() && ext[1] ==0x00.toByte())) return null // EXT 值错误
            // 获取 payloadLen 十六进制值
            val payloadLen = resultData.copyOfRange(2,4)
            // 将 payloadLen 十六进制值转换为十进制整数
            val payloadLenInt = Integer.parseInt(BytesUtils.bytesToHexString(payloadLen),16)

            //dataIndex  6  length  =   payloadLen - 2
            return resultData.copyOfRange(6,payloadLenInt-2+6)
        }catch (e : java.lang.Exception){
            LogUtils.e("readcard","getResultDataBytes获取data数据异常：" + e.message)
        }
        return null
    }

    /**
     * 请求 USB 权限，已有权限时获取数据通道
     */
    fun getUsbDevice(context: Context){
        // Opens the channel only when permission is already held; otherwise the request is left
        // pending.
        if (requestUsbPermission(context))
            getChannle(context)
    }

    /**
     * 获取sn参数
     */
    fun initDevice(context: Context,appid:String,initListener: InitListener?){
        this.appid = appid
        // Stored before the search so every code sent by findDevice and getChannle reaches this
        // listener; the USB broadcast is registered again on each call.
        this.initListener = initListener
        // 注册广播(监听USB的插入和拔出状态)
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }


    /**
     * 数据格式组装
     * cmd 操作指令
     * data 写入数据
     * return ByteArray
     */
    fun pushDataFormat(cmd: ByteArray,data : ByteArray = byteArrayOf()): ByteArray{
        // 构造标准格式数据包，完整的协议格式为：[STX, LEN, CMD, DATA, BCC, ETX]
        // STX: 起始字节对，固定值为06 02
        // LEN: 数据长度字段，包含 CMD 和 DATA 两个部分的长度总和
        // CMD: 操作指令
        // DATA: 写入数据
        // BCC: 校验码，用于检测数据包是否在传输过程中出现错误
        // ETX: 结束字节，固定值为 03

        // STX: 起始字节对，固定值为06 02
        val header = byteArrayOf(0x06, 0x02)
        // LEN: 数据长度字段，包含 CMD 和 DATA 两个部分的长度
        val length = lengthToBytes(cmd.size + data.size)

        // 将 cmd 和 data 两部分数据拼接在一起
        val commandAndData = cmd + data
        // BCC: 异或校验码
        val bcc = xorChecksum(commandAndData)

        // ETX: 结束字节，固定值为 03
        val footer = byteArrayOf(0x03)

        // 将各部分拼接在一起形成完整的数据包
        var finalResultData = header + length
        // Example: cmd 01 02 with no data gives 06 02, length 00 02, 01 02, check byte 03 and end
        // byte 03, that is 06 02 00 02 01 02 03 03.
        finalResultData += commandAndData
        finalResultData += bcc
        finalResultData += footer
        return finalResultData
    }
    /**
     * bcc 异或校验
     */
    private fun xorChecksum(data: ByteArray): Byte {
        // 如果数据包为空，返回 0x00（表示没有需要进行校验的数据）
        if (data.isEmpty()) {
            // Empty input gives 0x00, the same as XOR over nothing.
            return 0x00
        }

        // 初始化校验码为第一个字节
        var bcc = data[0]
        // 迭代数据包中的剩余字节，并将它们与校验码进行异或操作
        for (i in 1 until data.size) {
            // Example: 01, 02 and 04 fold to 0x07. Widening to Int and narrowing back keeps only
            // the low eight bits.
            bcc = (bcc.toInt() xor data[i].toInt()).toByte()
        }
        // 返回校验码
        return bcc
    }

    /**
     * 重新声明 USB 接口并获取端点
     */
    fun restartUsb(){
        // Claims the stored interface again on the existing connection without reopening it. It
        // returns quietly, with no listener call, when there is no interface, no connection or the
        // claim fails.
        try {
            if (usbInterface == null)
                return
            // 在先关闭之前的收发器
            usbConnection?.releaseInterface(usbInterface)
            if (usbConnection == null)
                return
            // 重连数据流
            usbConnection?.setInterface(usbInterface)
            //判断通道是否打开成功
            if (usbConnection?.claimInterface(usbInterface, true) != true) {
                return
            }
            val endpointCount = usbInterface!!.endpointCount
            // 此处是和硬件交互的通道，需要定义两个通道一个往硬件写数据一个读硬件返回数据
            for (i in 0 until endpointCount) {
                val endpoint: UsbEndpoint = usbInterface!!.getEndpoint(i)
                val direction: Int = endpoint.direction //获取方向
                val type: Int = endpoint.type //获取通道类型
                // As in getChannle, only endpoints that are still null are filled, so stored ones
                // are kept.
                if (readEndpoint == null) {
                    if (direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) { //Read
                        readEndpoint = endpoint
                        continue
                    }
                }
                if (writeEndpoint == null) {
                    if (direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) { //Write
                        writeEndpoint = endpoint
                        continue
                    }
                }
            }
        }catch (e : Exception){
            LogUtils.i("readcard", "关闭读卡异常")
        }
    }
    /**
     * 获取USB hidMsg返回消息
     * size 为想要获取返回数据的长度
     */
    fun usbReadMsg(size: Int): ByteArray?{
        // Reads up to size bytes with a 500 ms timeout and returns the whole buffer, so bytes past
        // what arrived stay zero.
        val buff = ByteArray(size)
        val receiveCode = usbConnection?.bulkTransfer(readEndpoint, buff, buff.size, 500)
        // A null connection makes receiveCode null, which is not -1, so the zero-filled buffer is
        // returned rather than null.
        if (receiveCode != -1)
            return buff
        LogUtils.i("readcard", "fun usbReadMsg(size: Int) usb返回数据异常")
        return null
    }


    /**
     * 获取USB hidMsg返回消息
     * size 为想要获取返回数据的长度
     */
    fun usbReadMsg2(size: Int): ByteArray?{
        //读卡返回数据读取
        var i = 0
        // count numbers the 64-byte chunks and sets each chunk's offset in readCardMsg.
        var count = 0
        val readCardMsg = ByteArray(size)
        // Example: size 100 takes two transfers, copying 64 bytes to offset 0 and then 36 bytes to
        // offset 64; each transfer reads into a full 64-byte buffer.
        while (i < size){
            val buff = ByteArray(64)
            // Any negative transfer result ends the read with null.
            if (usbConnection?.bulkTransfer(readEndpoint, buff, buff.size, 500)!! < 0){
                LogUtils.i("readcard", "usb返回数据异常：$count")
                LogUtils.i("readcard", "usb返回数据异常：${BytesUtils.bytesToHexString(buff)}")
                return null
            }
            if (size - i > 64)
                System.arraycopy(buff, 0, readCardMsg,count * 64, 64)
            else {
                System.arraycopy(buff, 0, readCardMsg,count * 64,size - i)
            }
            i+=64
            count++
        }
        return readCardMsg
    }

    /**
     * 获取USB hidMsg返回序列号消息
     * size 为想要获取返回数据的长度
     */
    fun usbReadNumberMsg(size: Int): String{
        // Like usbReadMsg but with a 1000 ms timeout, and the frame payload is returned as hex
        // text.
        val buff = ByteArray(size)
        val receiveCode = usbConnection?.bulkTransfer(readEndpoint, buff, buff.size, 1000)
        if (receiveCode != -1)
            return  BytesUtils.bytesToHexString(getResultDataBytes(buff))
        LogUtils.i("readcard", "usbReadNumberMsg返回数据异常")
        return ""
    }


    /**
     * 读取并丢弃USB HID 残留的返回消息
     */
    fun usbReadOtherMsg(){
        LogUtils.i("readcard", "本地数据重置")
        val buff = ByteArray(64)
        // Short 150 ms timeout and the result is ignored, so an empty endpoint only costs the
        // wait.
        usbConnection?.bulkTransfer(readEndpoint, buff, buff.size, 150)
    }

    /**
     * 获取USB hidMsg返回消息
     * size 为想要获取返回数据的长度
     */
    fun usbReadUidMsg(size: Int): ByteArray?{
        // Returns only the frame payload, or null when the transfer or the frame check fails.
        val buff = ByteArray(size)
        val receiveCode = usbConnection?.bulkTransfer(readEndpoint, buff, buff.size, 1000)
        if (receiveCode != -1)
            return getResultDataBytes(buff)
        LogUtils.i("readcard", "usbReadUidMsg 返回数据异常5：")
        return null
    }


    /**
     * USB  发送信息
     * bytes 为发送的数据
     */
    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        // On success it returns the same array it was given, not a reply; it returns null only
        // when the transfer reports -1.
        val writeCode = usbConnection?.bulkTransfer(writeEndpoint, bytes, bytes.size, 400)
        if (writeCode != -1)
            return bytes
        LogUtils.i("readcard", "usbWriteMsg 写入数据异常")
        return null
    }

    /**
     * 数据长度转换为 byte[]
     * @param length int
     * @return result byte[]
     */
    private fun lengthToBytes(length: Int): ByteArray {
        // The length goes out as two bytes, high byte first. Example: 5 becomes 05, then 0005,
        // giving 00 05; 300 becomes 12c, padded to 012c, giving 01 2C.
        var convertLength = Integer.toHexString(length)
        return if (length < 256) {
            if (convertLength.length < 2) {
                convertLength = "0$convertLength"
            }
            BytesUtils.hexStringToBytes("00$convertLength")
        } else {
            if (convertLength.length < 4) {
                convertLength = "0$convertLength"
            }
            BytesUtils.hexStringToBytes(convertLength)
        }
    }

}
