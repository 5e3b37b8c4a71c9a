/*
 * Holds the byte sequences this program uses for device commands, the reply prefixes that signal
 * success or failure, frame headers and footers, and tables that pair each command with the length
 * of its reply. Every entry is a val holding a ByteArray, so its elements can still be changed,
 * and any change is seen by every user. ByteArray == compares references, so replies must be
 * matched with contentEquals.
 */
package com.vallerex.constants

object LocalCmd {

    val Cmd_RESET = byteArrayOf(0x66)

    val startArray = byteArrayOf(0x01, 0x02, 0x03)

    val CMD_Test = byteArrayOf(0x00,0x00, 0x1.toByte(), 0x02)

    val cmd_voice = byteArrayOf(0x65, 0x32)

    val cmd_ic = byteArrayOf(13)

    val Cmd_Uid = byteArrayOf(12)
    val SocialCardId = byteArrayOf(20)
    val GreenCityPass = byteArrayOf(21)

    val M1CardNo = byteArrayOf(2)

    val CMD_OpenAutoScan = byteArrayOf(1,1)
    val CMD_CloseAutoScan = byteArrayOf(1,0)


    /**
     * Cmd_FindDN_FAILE, Cmd_READ_FAILE and CMD_AutoScan_FAILE hold the same bytes {0, 0}, so a
     * content match cannot tell them apart.
     */
    val Cmd_FindDN_FAILE = byteArrayOf(0, 0)
    val Cmd_FindDN = byteArrayOf(6)

    val CMD_InternalAuthentic = byteArrayOf(7)
    val CMD_ExternalAuthentic = byteArrayOf(8)
    /**
     * Bytes above 0x7F need toByte(). This last byte, 0xD6, equals the reply length paired with
     * this command in CMD_READ_LENGTH.
     */
    val CMD_Sector11 = byteArrayOf(11,0x11,0,0xD6.toByte())
    val CMD_Sector12 = byteArrayOf(11,0x12,0x01,0x00)
    val CMD_Sector13 = byteArrayOf(11,0x13,0x04,0x00)
    val CMD_Sector21 = byteArrayOf(11,0x21,0x04,0x00)


    //表示成功
    val cmd_ic_OK = byteArrayOf(13, 0)
    /**
     * Each success reply is its command byte followed by 0, for example Cmd_Uid {12} gives {12,
     * 0}.
     */
    val Cmd_Uid_OK =  byteArrayOf(12, 0)
    //表示卡号错误
    val Cmd_UidFE_OK =  byteArrayOf(0xfe.toByte(), 0)

    val Cmd_READ_FAILE = byteArrayOf(0, 0)

    /**
     * These bytes match CMD_CloseAutoScan, and CMD_AutoScan_SB_OK matches CMD_OpenAutoScan.
     */
    val CMD_AutoScan_OK = byteArrayOf(1,0)
    val CMD_AutoScan_FAILE = byteArrayOf(0,0)
    val CMD_AutoScan_ID_OK =  byteArrayOf(1, 0x10)





    val CMD_AutoScan_SB_OK = byteArrayOf(1,1)

    val Cmd_FindDN_OK = byteArrayOf(6, 0)
    val CMD_InternalAuthentic_OK = byteArrayOf(7, 0)
    val CMD_ExternalAuthentic_OK = byteArrayOf(8, 0)

    val CMD_21ERROR = byteArrayOf(0x45, 0x52)


    val CMD_SB_NUMBER = byteArrayOf(0x14)





    val CMD_FirmwareVersion = byteArrayOf(100)



    val CMD_ReadSerialNumber = byteArrayOf(0x30)
    val CMD_CheckSerialNumber = byteArrayOf(0x30, 0)


    val CMD_WriteSerialNumber = byteArrayOf(0x99.toByte())


    val CMD_DnHeader = byteArrayOf(0xbb.toByte(),0xaa.toByte(), 0x01, 0xaa.toByte(),0xBB.toByte(),0xff.toByte(),0xff.toByte())
    val CMD_DnFooter = byteArrayOf(0x90.toByte(),0,0)

    val CMD_Header1 = byteArrayOf(0xBB.toByte(), 0xA2.toByte())
    val CMD_Header2 = byteArrayOf(0xBB.toByte(), 0xB2.toByte())
    val CMD_Header3 = byteArrayOf(0xBB.toByte(), 0xA3.toByte())
    val CMD_Header11 = byteArrayOf(0xBB.toByte(), 0x11)

    val CMD_Header12 = byteArrayOf(0xBB.toByte(), 0x12)
    val CMD_Header13 = byteArrayOf(0xBB.toByte(), 0x13)
    val CMD_Header21 = byteArrayOf(0xBB.toByte(), 0x21)





    val CMD_Footer = byteArrayOf(0x90.toByte(),0,0)
    /**
     * Equals CMD_Footer followed by 0xFF, 0xFF.
     */
    val CMD_Footer2 = byteArrayOf(0x90.toByte(),0,0,0xFF.toByte(),0xFF.toByte())


    val CMD_USB_READ = arrayOf(
        Cmd_FindDN, CMD_InternalAuthentic, CMD_ExternalAuthentic, CMD_Sector11, CMD_Sector12, CMD_Sector13, CMD_Sector21
    )

    /**
     * Indexed in parallel with CMD_USB_READ: Cmd_FindDN expects 34 bytes and CMD_Sector11 expects
     * 0xd6, which is 214.
     */
    val CMD_READ_LENGTH = arrayOf(
        34, 18, 2,0xd6, 256, 1024, 1024)

    /**
     * Holds the same seven lengths as CMD_READ_LENGTH.
     */
    val CMD_READ_LENGTH_BLE  = arrayOf(
        34, 18, 2,0xd6, 256, 1024, 1024)


    // Each entry yields its command and a fixed reply length, not the command's size
    val CMD_USB_AUTOREAD = arrayOf(
        { CMD_OpenAutoScan to 2 }, { CMD_CloseAutoScan to 2 }
    )
    /**
     * Each lambda returns its command with the reply length, so invoking the Cmd_Uid entry gives
     * Cmd_Uid and 10.
     */
    val CMD_USB = arrayOf(
        { cmd_ic to 2 }, { Cmd_Uid to 10 }, { CMD_OpenAutoScan to 2 }, { CMD_CloseAutoScan to 2 }, { CMD_FirmwareVersion to 2 },
        { CMD_ReadSerialNumber to 2 }, { CMD_WriteSerialNumber to 2 }

    )

}
