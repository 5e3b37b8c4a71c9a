/*
 * Holds fixed command byte sequences for two reader families: the USB_BLE commands, and the DK3090
 * frames with card reads split into a select followed by chunked reads. CMD_USB_READ pairs with
 * CMD_READ_LENGTH by index. DK3090_CMD_READ_DATA nests one select-and-read sequence per sector.
 */
package com.vallerex.local.ble

/**
 * Every member is built once when the object is initialised and is handed out by reference, so
 * writing into one of these arrays changes it for every later user.
 */
object LocalCmdBLE {//-------------------------------------------------------------------------------------- USB_BLE
    val CMD_FirmwareVersion = byteArrayOf(0x10, 0x01)//获取固件版本号
    val cmd_voice_close = byteArrayOf(0x10, 0x02, 0)//蓝牙插入时提示音关闭
    val cmd_voice_open = byteArrayOf(0x10, 0x02, 1)//蓝牙插入时提示音打开
    val cmd_voice_play = byteArrayOf(0x10, 0x02, 2)//蓝牙连接时提示音
    val CMD_ReadSerialNumber = byteArrayOf(0x10, 0x03)//读取硬件序列号
    val CMD_WriteSerialNumber = byteArrayOf(0x10, 0x04)//写硬件序列号
    val cmd_Uid = byteArrayOf(0x20, 0x01)//读UID
    val cmd_FindDN = byteArrayOf(0x20, 0x02)//读取饮片码（DN码）
    val CMD_InternalAuthentic = byteArrayOf(0x20, 0x03)//内部认证
    val CMD_RandomNum = byteArrayOf(0x20, 0x04)//获取随机数
    val CMD_ExternalAuthentic = byteArrayOf(0x20, 0x05)//外部认证
    val CMD_Sector11 = byteArrayOf(0x20, 0x06, 0x11)//读绝对地址扇区1的Block1
    val CMD_Sector12 = byteArrayOf(0x20, 0x06, 0x12)//读绝对地址扇区1的Block2
    val CMD_Sector13 = byteArrayOf(0x20, 0x06, 0x13)//读绝对地址扇区1的Block3
    val CMD_Sector21 = byteArrayOf(0x20, 0x06, 0x21)//读绝对地址扇区2的Block1
    val CMD_IC_Card = byteArrayOf(0x30, 0x01)//寻卡指令

    /**
     * Entry i pairs with CMD_READ_LENGTH[i], e.g. CMD_Sector11 at index 3 with 214, so both arrays
     * must keep seven entries in the same order.
     */
    val CMD_USB_READ = arrayOf(cmd_FindDN, CMD_InternalAuthentic, CMD_ExternalAuthentic, CMD_Sector11, CMD_Sector12, CMD_Sector13, CMD_Sector21)
    /**
     * The two 1024 entries match the DK3090 reads for sectors 0x13 and 0x21: six of 160 bytes plus
     * one of 64.
     */
    val CMD_READ_LENGTH = arrayOf(34, 18, 2, 214, 256, 1024, 1024)

    //-------------------------------------------------------------------------------------- DK3090
    val DK3090_CMD_FirmwareVersion =
        byteArrayOf(0xAA.toByte(), 0x00, 0xA2.toByte())
    val DK3090_Battery_Voltage = byteArrayOf(0xAA.toByte(), 0x00, 0x70)
    val DK3090_StartFindCard =
        byteArrayOf(0xAA.toByte(), 0x00, 0x63, 0xFF.toByte(), 0x14, 0x02)
    val DK3090_StopFindCard = byteArrayOf(0xAA.toByte(), 0x00, 0x63, 0x00, 0x14, 0x02)
    val DK3090_Buzzer = byteArrayOf(
        0xAA.toByte(),
        0x00,
        0x72,
        0x00,
        0x32,
        0x00,
        0x32,
        0x01
    )
    val DK3090_APDU_START =
        byteArrayOf(0xAA.toByte(), 0x00, 0x6F)

    val DK3090_CMD_Sector11 = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60, 0x11)
    /**
     * The fifth byte is 0xA0 = 160 here and 0x36 = 54 in the next read, whose third and fourth
     * bytes 0x00 0xA0 equal this first length; 160 + 54 = 214, the length CMD_READ_LENGTH gives
     * CMD_Sector11.
     */
    val DK3090_CMD_Read11 = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0x00, 0xA0.toByte())
    val DK3090_CMD_Read11Second =
        byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0xA0.toByte(), 0x36)

    val DK3090_CMD_Sector12 = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60, 0x12)
    val DK3090_CMD_FirstRead12 = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0x00, 0xA0.toByte())
    /**
     * Same split for 0x12: 160 + 0x60 (96) = 256, the CMD_Sector12 length.
     */
    val DK3090_CMD_SecondRead12 = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0xA0.toByte(), 0x60)

    val DK3090_CMD_Sector13 = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60,0x13)
    /**
     * Sectors 0x13 and 0x21 share the seven reads below: bytes three and four rise by 160 each
     * time, from 0x0000 to 0x03C0, with six lengths of 0xA0 then 0x40, so 960 + 64 = 1024.
     */
    val DK3090_CMD_Sector21 = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60,0x21)
    //第0份
    val DK3090_CMD_OneRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0x00, 0xA0.toByte())
    //第1份
    val DK3090_CMD_TwoRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0xA0.toByte(), 0xA0.toByte())
    //第2份
    val DK3090_CMD_ThreeRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x01, 0x40, 0xA0.toByte())
    //第3份
    val DK3090_CMD_FourRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x01, 0xE0.toByte(), 0xA0.toByte())
    //第4份
    val DK3090_CMD_FiveRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x02, 0x80.toByte(), 0xA0.toByte())
    //第5份
    val DK3090_CMD_SixRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x03, 0x20, 0xA0.toByte())
    //第6份
    val DK3090_CMD_SevenRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x03, 0xC0.toByte(), 0x40)


    /**
     * Each sequence puts its select at index 0 and its reads after it, in rising order.
     */
    val DK3090_CMD_READ_DATA11 = arrayOf(DK3090_CMD_Sector11, DK3090_CMD_Read11, DK3090_CMD_Read11Second)
    val DK3090_CMD_READ_DATA12 = arrayOf(DK3090_CMD_Sector12, DK3090_CMD_FirstRead12, DK3090_CMD_SecondRead12)
    val DK3090_CMD_READ_DATA13 = arrayOf(
        DK3090_CMD_Sector13,
        DK3090_CMD_OneRead,
        DK3090_CMD_TwoRead,
        DK3090_CMD_ThreeRead,
        DK3090_CMD_FourRead,
        DK3090_CMD_FiveRead,
        DK3090_CMD_SixRead,
        DK3090_CMD_SevenRead
    )
    /**
     * Holds the same read arrays as DK3090_CMD_READ_DATA13; only index 0 differs.
     */
    val DK3090_CMD_READ_DATA21 = arrayOf(
        DK3090_CMD_Sector21,
        DK3090_CMD_OneRead,
        DK3090_CMD_TwoRead,
        DK3090_CMD_ThreeRead,
        DK3090_CMD_FourRead,
        DK3090_CMD_FiveRead,
        DK3090_CMD_SixRead,
        DK3090_CMD_SevenRead
    )
    /**
     * Indexes 0 to 3 are sectors 0x11, 0x12, 0x13 and 0x21, the order of the last four
     * CMD_USB_READ entries.
     */
    val DK3090_CMD_READ_DATA = arrayOf(DK3090_CMD_READ_DATA11, DK3090_CMD_READ_DATA12, DK3090_CMD_READ_DATA13, DK3090_CMD_READ_DATA21)
}
