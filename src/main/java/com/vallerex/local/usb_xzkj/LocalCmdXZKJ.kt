/*
 * Holds constant command byte arrays for the card reader. Most start with 0x10 followed by a
 * command byte, and the sector reads add a third byte; CMD_InternalAuthentic_APDU is a separate
 * five-byte sequence. CMD_USB_READ fixes a seven-step order, and CMD_READ_LENGTH holds one count
 * for each step, so both arrays must keep the same size and order whenever either one changes.
 */
package com.vallerex.local.usb_xzkj

/**
 * The fields are vals, but the arrays inside them can still be written, and any write is seen by
 * every caller.
 */
object LocalCmdXZKJ {

    // 固件版本号
    val CMD_FirmwareVersion = byteArrayOf(
        0x10,
        0x02
    )

    // 读取序列号
    val CMD_ReadSerialNumber: ByteArray = byteArrayOf(
        0x10,
        0x0c
    )

    // 发送APDU指令
    val CMD_APDU = byteArrayOf(
        0x10,
        0x05
    )
    // 发送内部认证APDU指令
    val CMD_InternalAuthentic_APDU = byteArrayOf(
        0x00, 0x84.toByte(), 0x00, 0x00, 0x08
    )

    // 发UID
    val CMD_Uid = byteArrayOf(
        0x10,
        0x06
    )
    // 发FindDN
    val cmd_FindDN = byteArrayOf(
        0x10,
        0x07
    )
    // 发送内部认证
    val CMD_InternalAuthentic = byteArrayOf(
        0x10,
        0x08
    )
    // 发送外部认证
    val CMD_ExternalAuthentic = byteArrayOf(
        0x10,
        0x09
    )
    // 第一扇区的扇区块1
    val CMD_Sector11 = byteArrayOf(
        0x10,
        0x0A,
        0x11
    )
    // 第一扇区的扇区块2
    val CMD_Sector12 = byteArrayOf(
        0x10,
        0x0A,
        0x12
    )
    // 第一扇区的扇区块3
    val CMD_Sector13 = byteArrayOf(
        0x10,
        0x0A,
        0x13
    )
    // 第2扇区的扇区块1
    val CMD_Sector21 = byteArrayOf(
        0x10,
        0x0A,
        0x21
    )
    // USB读卡指令序列
    val CMD_USB_READ = arrayOf(
        cmd_FindDN, CMD_InternalAuthentic, CMD_ExternalAuthentic, CMD_Sector11, CMD_Sector12,
        CMD_Sector13, CMD_Sector21
    )
    // 与读卡指令序列一一对应的读取长度
    val CMD_READ_LENGTH = arrayOf(34, 18, 2, 222, 264, 1032, 1032)

    // 语音指令：关闭、打开、播放
    val cmd_voice_close = byteArrayOf(
        0x10, 0x03, 0x00
    )
    /**
     * Open and play differ from close only in the third byte, 0x01 and 0x02 against 0x00.
     */
    val cmd_voice_open = byteArrayOf(0x10, 0x03, 0x01)
    val cmd_voice_play = byteArrayOf(0x10, 0x03, 0x02)

}
