/*
 * Enumerates status codes, each pairing an integer with a message, grouped by stage:
 * initialization, USB and serial faults, decoding, card search, and detected card kinds.
 */
package com.vallerex.enums

/**
 * The defaults match UNKONW_ERROR (1020), so an entry given no arguments would read as an unknown
 * error; all codes here are distinct, but nothing checks that.
 */
enum class StatusCode(val code: Int = 1020, val msg: String = "未知异常") {

    READCARD_SUCCESS(1000, "解码成功"),

    /**
     * ININ_ING uses 100, outside the 1000 range the other entries use.
     */
    ININ_ING(100, "初始化中"),
    ININ_OK(1001, "初始化成功"),
    ININ_FAILE(1002, "初始化失败"),

    USB_NODEVICE_CODE(1003, "未发现读卡设备,请检查usb连接"),
    USB_NOREADCARD_CODE(1004, "没有检测到读卡设备"),
    USB_SYSYTEMREEOE_CODE(1005, "系统usb异常,请检查usb连接"),
    USB_NOINTERFACE_CODE(1006, "usb没有建立连接"),
    USB_NOCHANNLE_CODE(1007, "usb通道打开失败"),
    USB_NOSERVICE_CODE(1008, "没有usb服务"),
    SOCKET_SYS_CODE(1010, "网络通讯异常"),
    LOCAL_DATA_ERROR(1018, "本地通信失败"),


    UNKONW_ERROR(1020, "未知异常"),

    READCARD_START(1021, "解码开始"),
    READCARD_FAILE(1022, "解码失败"),
    READCARD_READING(1023, "解码中"),


    FIND_CARD_START(1024, "开始寻卡"),
    FIND_CARD_FAIL(1025, "寻卡失败"),
    FIND_CARD_SUCCESS(1026, "寻卡成功"),


    READ_UID_FAILE(1031, "UID异常"),

    SERIALPORT_NOINTERFACE_CODE(1036,"串口异常，请检查设备"),

    SERIALPORT_DATA_ERROR(1038,"串口异常"),


    CARD_IC(1040,"IC卡"),
    CARD_M1(1041,"M1卡"),


    CARD_LCT_STUDENT(1051,"绿城通学生卡"),
    CARD_LCT_NORMAL(1052,"绿城通普通卡"),
    CARD_LCT_OLD(1053,"绿城通老年卡"),

    CARD_SB(1060,"社保卡"),

    CARD_CMCC_SIM(1070,"中国移动超级SIM卡"),
    CARD_CUCC_SIM(1071,"中国联通超级SIM卡"),
    CARD_CTCC_SIM(1072,"中国电信超级SIM卡"),

    CARD_IDCARD(1080,"中国居民身份证"),
    CARD_IDCARD_FOREIGN(1081,"外国永久居住证"),
    CARD_IDCARD_GAT(1082,"港澳台居住证"),


}
