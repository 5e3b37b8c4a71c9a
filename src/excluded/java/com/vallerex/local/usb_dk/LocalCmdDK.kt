/*
 * Holds fixed reader command bytes and a table of Int arrays; every value is used exactly as
 * written.
 */
package com.vallerex.local.usb_dk

object LocalCmdDK {

    /**
     * 开始寻卡
     */
    val DK26ME_StartFindCard: ByteArray = byteArrayOf(
        0x05.toByte(),
        0x00.toByte(),
        0x63.toByte(),
        0xff.toByte(),
        0x14.toByte(),
        0x00.toByte()
    )

    /**
     * 停止寻卡
     */
    val DK26ME_StopFindCard: ByteArray = byteArrayOf(
        0x05.toByte(),
        0x00.toByte(),
        0x63.toByte(),
        0x00.toByte(),
        0x14.toByte(),
        0x00.toByte()
    )


    /**
     * APDU 开始bytes
     */
    val DK26ME_APDU_START: ByteArray = byteArrayOf(0x00, 0x6F)


    /**
     * The inner arrays hold 2, 3, 6 and 6 entries, so no common length can be assumed.
     */
    val CMD_READ_LENGTH: Array<Array<Int>> = arrayOf(
        arrayOf(0x40, 0xD6),
        arrayOf(0x40, 0xA0, 0x60),
        arrayOf(0x40, 0xF0, 0xF0, 0xF0, 0xF0, 0x40),
        arrayOf(
            0x40,
            0xF0,
            0xF0,
            0xF0,
            0xF0,
            0x40
        )
    )


    /**
     * These begin with 0xAA like pushDataFormat frames, and the start and stop forms differ only
     * in their fourth byte, as the pair above does.
     */
    val DK26ME_StartFindCard_Port: ByteArray = byteArrayOf(
        0xAA.toByte(),
        0x04.toByte(),
        0x95.toByte(),
        0x01.toByte(),
        0x14.toByte(),
        0xD4.toByte()
    )
    val DK26ME_StopFindCard_Port: ByteArray = byteArrayOf(
        0xAA.toByte(),
        0x04.toByte(),
        0x95.toByte(),
        0x00.toByte(),
        0x14.toByte(),
        0xD4.toByte()
    )

}
