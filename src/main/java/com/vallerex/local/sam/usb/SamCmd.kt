package com.vallerex.local.sam.usb

/**
 * val fixes only the references; callers must not modify these shared arrays.
 */
object SamCmd {
    /**
     *读取卡UID(反序)
     */
    val cmd_uid = byteArrayOf(
        0xAA.toByte(),
        0xAA.toByte(),
        0xAA.toByte(),
        0x96.toByte(),
        0x69,
        0x00,
        0x03,
        0x30,
        0x05,
        0x36
    )

    /**
     *磁场复位
     */
    val cmd_reset =
        byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69, 0x00, 0x03, 0x10, 0xFF.toByte(), 0xEC.toByte())

    /**
     *读取芯片状态
     */
    val cmd_status =
        byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69, 0x00, 0x03, 0x11, 0xFF.toByte(), 0xED.toByte())

    /**
     *寻卡
     */
    val cmd_find =
        byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69, 0x00, 0x03, 0x20, 0x01, 0x22)

    /**
     *防冲突并选卡
     */
    val cmd_select =
        byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69, 0x00, 0x03, 0x20, 0x02, 0x21)

    /**
     *读取寄存器信息
     */
    val cmd_read =
        byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69, 0x00, 0x03, 0x30, 0x01, 0x32)

    /**
     *读取ISO14443P4 Type A卡信息(反序)
     */
    val cmd_readIc = byteArrayOf(0xAA.toByte(), 0x00, 0x03, 0x25, 0x26, 0x00, 0x00, 0xBB.toByte())

}
