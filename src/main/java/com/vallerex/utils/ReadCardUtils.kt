/*
 * Sends one step of a card-reading command sequence to a local reader and returns the reply it
 * checked, over one of four links: BLE, serial port or one of two USB HID devices. Each localCmd
 * method takes the step index, which decides when the link's buffer is cleared or reset, how many
 * bytes to read and which check localMsg applies; the XZKJ path passes the reply to
 * getResultDataBytes instead. A missing reply is resent up to 3 more times, but a reply that fails
 * its check ends in null. socketCmd then wraps a step's reply in the header, footer and tag chosen
 * for that index and hands it to SocketSendData. idCardPhoto only logs the photo's size.
 */
package com.vallerex.utils

import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.serialport.SerialPortManager
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_xzkj.LocalCmdXZKJ
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.listener.ReadCardListener
import com.vallerex.net.SocketSendData

/**
 * Holds no state of its own; every call reaches its link through that link's singleton accessor.
 */
object ReadCardUtils {

    //本地蓝牙发送指令
    @Throws(InterruptedException::class)
    fun localCmdBLE(
        attempt: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
    ): ByteArray? {
        // The reset runs only for index 0 on its first attempt (attempt 1).
        if (index == 0 && attempt == 1) {
            Ble2Manager.init.resetData()
        }
        //只发送一次
        if (attempt > 1) return null
        //发送指令
        if (!Ble2Manager.init.sendData(cmdData)) {
            LogUtils.i("readcard", "本地发送通信异常")
            // A failed send returns null at once, with no resend; only a missing reply is retried.
            return null
        }
        //获取返回数据
        var readMsg: ByteArray? = Ble2Manager.init.readDataSync(1000)
        if (readMsg == null) {
            LogUtils.i("readcard", "本地接受通信异常")
            if (reCount < 3) {
                // A missing reply resends the same command with the same attempt, up to 3 extra
                // times (4 sends in all). For index 0 the reset above also repeats before each
                // resend.
                return localCmdBLE(attempt, index, cmdData, reCount + 1)
            }
            return null
        }
        //进行数据矫正
        if (!localMsg(index, readMsg)) {
            //如果矫正失败：重试发送
            LogUtils.e("readcard", "本地返回数据校正 失败")
            // Calling again with attempt + 1 returns null at the attempt > 1 check, so a
            // failed check ends in null with no second send.
            readMsg = localCmdBLE(attempt + 1, index, cmdData)
        } else {
            LogUtils.e("readcard", "本地返回数据校正 成功")
        }
        // On a passing check the reply bytes are returned as read.
        return readMsg
    }

    //本地串口发送指令
    fun localCmdSerialPort(
        attempt: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
    ): ByteArray? {
        // A resend after a missing reply keeps attempt 1, so for index 0 the buffer is drained
        // again before each resend.
        if (index == 0 && attempt == 1) {
            //清空缓冲区
            SerialPortManager.readOtherMsg()
        }
        //只发送一次
        if (attempt > 1) return null
        //发送指令
        if (SerialPortManager.writeMsg(cmdData) == null) {
            LogUtils.i("readcard", "本地发送通信异常")
            return null
        }
        // Steps 0 to 2 read 60 bytes. From step 3 on, the length comes from CMD_READ_LENGTH, which
        // must have an entry at every index passed in, or the lookup throws.
        val readLength = if (index >= 3) LocalCmd.CMD_READ_LENGTH[index] else 60
        //获取返回数据
        var readMsg: ByteArray? = SerialPortManager.readMsg(readLength)
        if (readMsg == null) {
            LogUtils.i("readcard", "本地接受通信异常")
            if (reCount < 3) {
                // Same resend rule as the BLE path: up to 4 sends in all, then null.
                return localCmdSerialPort(attempt, index, cmdData, reCount + 1)
            }
            return null
        }
        //进行数据矫正
        if (!localMsg(index, readMsg)) {
            //如果矫正失败：重试发送
            LogUtils.e("readcard", "本地返回数据校正 失败")
            // The call with attempt + 1 returns null at the attempt > 1 check, so a failed check
            // yields null.
            readMsg = localCmdSerialPort(attempt + 1, index, cmdData)
        } else {
            LogUtils.e("readcard", "本地返回数据校正 成功")
        }
        return readMsg
    }

    //本地USB发送指令
    fun localCmdUsb(
        attempt: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
    ): ByteArray? {
        if (index == 0 && attempt == 1) {
            //清空缓冲区
            UsbHidDevice.instance.usbReadOtherMsg()
        }
        //只发送一次
        if (attempt > 1) return null
        //发送指令
        if (UsbHidDevice.instance.usbWriteMsg(cmdData) == null) {
            LogUtils.i("readcard", "本地发送通信异常")
            return null
        }
        //获取返回数据
        var readMsg: ByteArray? = if (index >= 3) {
            val readLength = LocalCmd.CMD_READ_LENGTH[index]
            UsbHidDevice.instance.usbReadMsg2(readLength)
        } else {
            UsbHidDevice.instance.usbReadMsg(64)
        }
        if (readMsg == null) {
            LogUtils.i("readcard", "本地接受通信异常")
            if (reCount < 3) {
                return localCmdUsb(attempt, index, cmdData, reCount + 1)
            }
            return null
        }
        //进行数据矫正
        if (!localMsg(index, readMsg)) {
            //如果矫正失败：重试发送
            LogUtils.e("readcard", "本地返回数据校正 失败")
            // As on the other links, this returns null without a second send.
            readMsg = localCmdUsb(attempt + 1, index, cmdData)
        } else {
            LogUtils.e("readcard", "本地返回数据校正 成功")
        }
        return readMsg
    }

    //本地USB（UsbHidDeviceXZKJ）发送指令
    fun localCmdUsbXZKJ(
        attempt: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
    ): ByteArray? {
        if (index == 0 && attempt == 1) {
            //清空缓冲区
            UsbHidDeviceXZKJ.getInstance().usbReadOtherMsg()
        }
        //只发送一次
        if (attempt > 1) return null
        //发送指令
        if (UsbHidDeviceXZKJ.getInstance().usbWriteMsg(UsbHidDeviceXZKJ.getInstance().pushDataFormat(cmdData)) == null) {
            LogUtils.i("readcard", "本地发送通信异常")
            return null
        }
        //获取返回数据
        var readMsg: ByteArray? = if (index >= 3) {
            val readLength = LocalCmdXZKJ.CMD_READ_LENGTH[index]
            UsbHidDeviceXZKJ.getInstance().usbReadMsg2(readLength)
        } else {
            UsbHidDeviceXZKJ.getInstance().usbReadMsg(64)
        }
        if (readMsg == null) {
            LogUtils.i("readcard", "本地接受通信异常")
            if (reCount < 3) {
                return localCmdUsbXZKJ(attempt, index, cmdData, reCount + 1)
            }
            return null
        }
        // This path never calls localMsg: any reply that arrives goes through getResultDataBytes,
        // and its result is returned.
        return UsbHidDeviceXZKJ.getInstance().getResultDataBytes(readMsg)
    }

    //本地数据校正
    fun localMsg(index: Int, readMsg: ByteArray): Boolean {
        // Steps 0 to 2 pass only when the first two bytes equal that step's OK constant. Step 3
        // passes unless both bytes match CMD_21ERROR, so a reply whose first byte differs passes
        // even if its second matches. Any other index passes unchecked. A reply under two bytes
        // throws inside the try and gives false.
        when (index) {
            0 -> {
                try {
                    if (readMsg[0] == LocalCmd.Cmd_FindDN_OK[0] && readMsg[1] == LocalCmd.Cmd_FindDN_OK[1]) {
                        return true
                    }
                } catch (e: Exception) {
                }
                return false
            }

            1 -> {
                try {
                    if (readMsg[0] == LocalCmd.CMD_InternalAuthentic_OK[0] && readMsg[1] == LocalCmd.CMD_InternalAuthentic_OK[1]
                    ) {
                        return true
                    }
                } catch (e: Exception) {
                }
                return false
            }

            2 -> {
                try {
                    if (readMsg[0] == LocalCmd.CMD_ExternalAuthentic_OK[0] && readMsg[1] == LocalCmd.CMD_ExternalAuthentic_OK[1]
                    ) {
                        return true
                    }
                } catch (e: Exception) {
                }
                return false
            }

            3 -> {
                try {
                    if (readMsg[0] != LocalCmd.CMD_21ERROR[0] || readMsg[1] != LocalCmd.CMD_21ERROR[1]) {
                        return true
                    }
                } catch (e: Exception) {
                }
                return false
            }

            else -> {
                return true
            }
        }
    }

    //Socket指令
    fun socketCmd(index: Int, readerData: ByteArray): String? {
        // Index 2 and any unlisted index fall to the else branch and return an empty string, not
        // null.
        return when (index) {
            -1 -> {
                // Index -1 wraps the whole readerData, with no slicing.
                val cmdDataTemp = LocalCmd.CMD_DnHeader + readerData + LocalCmd.CMD_DnFooter
                SocketSendData.cmdDn(cmdDataTemp, Constant.decodeImageType.codeTypeName)
            }

            0 -> {
                //凭证信息，取第 2 - 34 字节
                val msg0 = readerData.copyOfRange(2, 34)
                //凭证信息
                val cmdDataTemp = LocalCmd.CMD_DnHeader + msg0 + LocalCmd.CMD_DnFooter
                SocketSendData.cmdDn(cmdDataTemp, Constant.decodeImageType.codeTypeName)
            }

            1 -> {
                //取第 2 - 10 字节
                val msg1Fac = readerData.copyOfRange(2, 10)
                //取第 10 - 18 字节
                val msg1Sw1 = readerData.copyOfRange(10, 18)
                //状态信息
                val cmdDataTemp =
                    LocalCmd.CMD_Header2 + msg1Fac + LocalCmd.CMD_Footer2 + msg1Sw1 + LocalCmd.CMD_DnFooter
                SocketSendData.cmdData(cmdDataTemp, "BBB2")
            }

            3 -> {
                //身份信息
                val cmdDataTemp = LocalCmd.CMD_Header11 + readerData
                SocketSendData.cmdData(cmdDataTemp, "BB11")
            }

            4 -> {
                //读取基本信息
                val cmdDataTemp = LocalCmd.CMD_Header12 + readerData
                SocketSendData.cmdData(cmdDataTemp, "BB12")
            }

            5 -> {
                //读取社保信息
                val cmdDataTemp = LocalCmd.CMD_Header13 + readerData
                SocketSendData.cmdData(cmdDataTemp, "BB13")
            }

            6 -> {
                //读取基本信息-个性化信息
                val cmdDataTemp = LocalCmd.CMD_Header21 + readerData
                SocketSendData.cmdData(cmdDataTemp, "BB21")
            }

            7 -> {
                //读取社保信息-个性信息
                SocketSendData.cmdData(readerData, "BB21_2")
            }

            else -> ""
        }
    }

    /** Logs the photo that came with the card data (the listener has no photo callback). */
    fun idCardPhoto(data: IdCardData, listener: ReadCardListener?) {
        val photo = data.bitmap
        // A 102x126 bitmap, for example, logs "头像：102x126".
        LogUtils.i("readcard", if (photo == null) "无头像" else "头像：${photo.width}x${photo.height}")
    }
}
