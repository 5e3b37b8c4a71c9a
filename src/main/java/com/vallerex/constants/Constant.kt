/*
 * Holds SDK-wide constants and mutable global settings in one object. The var fields live only in
 * memory for the process and start from the literals here, separate from the values SpManager
 * persists. hasEnableCardScanType checks the shared scan-type list.
 */
package com.vallerex.constants

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

object Constant {

    const val SDK_VERSION_NAME = "4.1.1"

    const val MQTT_AUTO_GRADE_TOPIC = "csht/readcard/autograde/"
    const val MQTT_DEVICE_UPLOAD_LOG_FILE = "csht/device/uploadLogFile/"

    /**
     * These are plain vars with no synchronization, so a thread other than the writer may not see
     * an update at once.
     */
    var OPEN_USB: Boolean = false
    var OPEN_SERIALPORT: Boolean = false
    var OPEN_VOICE: Boolean = false

    @Volatile
    var count: Long = 0

    const val maxretryCount = 3

    /**
     * 默认读卡器 USB
     */
    const val USB_VID = 49686
    /**
     * The vendor and product ID pairs here and below are written in decimal.
     */
    const val USB_PID = 258
    //第二种读卡器 USB
    const val USB_XZKJ_VID = 1155
    const val USB_XZKJ_PID = 12322
    const val USB_PVN = 1

    const val SAM_USB_VID = 1024
    const val SAM_USB_PID = 50010

    const val SAM_USB_VID_2 = 1687
    const val SAM_USB_PID_2 = 2637

    /**
     * 网络是否可用
     */
    var pingNetIsOpen = false

    /**
     * SDK填写的密钥
     */
    var SNH = "YOUR_SNH_KEY"

    /**
     * 应用 ID
     */
    var APPID: String = ""

    /**
     * 二代证解码服务IP
     */
    var SOCKETIP: String = "decode.cardreader.example"

    /**
     * 二代证解码服务端口
     */
    var PORT: Int = 9999

    /**
     * 读卡器设备文件路径
     */
    var deviceFilePath: String = ""

    /**
     * 读卡器端口波特率
     */
    var baudrate: Int = 115200

    /**
     * 硬件编号
     */
    var hardwareNumber: String = ""

    /**
     * 固件版本号
     */
    var firmwareVersion: String = ""

    /**
     * 默认读卡类型 USB
     */
    var READCARD_TYPE: ReadCardType = ReadCardType.USB

    /**
     * 默认解码模式 本地解码
     */
    var decodeImageType: DecodeImageType = DecodeImageType.LOCAL_DECODE

    /**
     * 是否重复检测身份证，默认是 true
     */
    var resultRepeatIdCard: Boolean = true

    /**
     * 发送心跳间隔时间毫秒
     */
    var pingNetGapTime: Long = 60 * 1000L

    /**
     * 是否开启本地缓存
     */
    var isOpenLocalCache: Boolean = true

    /**
     * 开启的读卡类型，默认为空
     */
    var enableCardScanType: MutableList<EnableCardScanType> = mutableListOf<EnableCardScanType>()

    /**
     * SM2 public key (64 bytes, X then Y) for encrypted delivery; empty delivers plain card data
     */
    var sm2PublicKey: ByteArray = ByteArray(0)

    /**
     * 护照是否读取头像
     */
    var isPassportPhoto: Boolean = false

    /**
     * 判断开启读卡类型开关
     */
    fun hasEnableCardScanType(type: EnableCardScanType): Boolean {
        // The list starts empty, so this returns false for every type until a caller adds entries.
        // Matching is by enum equality, so a duplicate entry does not change the result.
        return enableCardScanType.contains(type)
    }


}
