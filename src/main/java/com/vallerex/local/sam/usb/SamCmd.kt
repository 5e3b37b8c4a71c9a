/*
 * Holds fixed command frames as byte arrays and decodes the card reply to cmd_read. decodeIdCard
 * takes reply bytes 14..269 as UTF-16LE text and cuts it into 14 fixed-width fields. It takes
 * bytes 270..1293 as the photo, maps the sex and nation codes, and builds an IdCardData only when
 * the card-type field is " " or "J". Any exception on the way, such as a non-numeric nation field,
 * yields null.
 */
package com.vallerex.local.sam.usb

import android.os.SystemClock
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.NationDeal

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

    /**
     * Parses the SAM module's reply to [cmd_read] (status at 9, text 256 bytes from 14, photo 1024
     * bytes from 270), for the USB and the serial SAM readers; distime is measured
     * from [startTime] on the SystemClock.elapsedRealtime clock. Null for another card type or a
     * short reply.
     */
    fun decodeIdCard(reply: ByteArray, startTime: Long): IdCardData? {
        try {
            // Fields are added by index in order 0..13, so each add appends, and later lines
            // address fields by these positions.
            val strs = ArrayList<String?>()
            var data: ByteArray = CodeUtil.subBytes(reply, 14, 256)
            // 256 bytes of UTF-16LE give 128 chars, which the cuts below cover exactly; the last
            // cut ends at 128.
            val msg = String(data, Charsets.UTF_16LE)
            // The field widths in chars are 15, 1, 2, 8, 35, 18, 15, 8, 8, 9, 2, 3, 1 and 3.
            strs.add(0, msg.substring(0, 15))
            strs.add(1, msg.substring(15, 16))
            strs.add(2, msg.substring(16, 18))
            strs.add(3, msg.substring(18, 26))
            strs.add(4, msg.substring(26, 61))
            strs.add(5, msg.substring(61, 79))
            strs.add(6, msg.substring(79, 94))
            strs.add(7, msg.substring(94, 102))
            strs.add(8, msg.substring(102, 110))
            strs.add(9, msg.substring(110, 119))
            strs.add(10, msg.substring(119, 121))
            strs.add(11, msg.substring(121, 124))
            strs.add(12, msg.substring(124, 125))
            strs.add(13, msg.substring(125, 128))
            // Any value other than "1", including a blank, becomes 女.
            strs[1] = if (strs[1] == "1") "男" else "女"
            // The two chars are not trimmed, so a space in them makes toInt throw, and the whole
            // decode then returns null.
            strs[2] = NationDeal.decodeNation(strs[2]!!.toInt())
            // data is reused here: it now holds the photo bytes, and it is this photo array, not
            // the text, that is passed into IdCardData.
            data = CodeUtil.subBytes(reply, 270, 1024)
            val picBmp = ImageUtil.getBitmap(data)
            // The card type is not trimmed, so a blank type must match " " exactly.
            return when (strs[12]!!) {
                " ", "J" -> IdCardData(
                    strs[4]!!.trim(), strs[3]!!.trim(), "", strs[8]!!.trim(), strs[5]!!.trim(), data,
                    strs[6]!!.trim(), "", strs[0]!!.trim(), strs[2]!!.trim(), strs[1]!!.trim(),
                    strs[7]!!.trim(), StatusCode.CARD_IDCARD.code, ""
                ).apply {
                    bitmap = picBmp
                    // distime spans everything since startTime, including text and photo decoding;
                    // both readings come from the elapsedRealtime clock.
                    distime = SystemClock.elapsedRealtime() - startTime
                }
                else -> null
            }
        } catch (e: Exception) {
            // Any thrown exception gives the same null as an unmatched card type, so callers
            // receive null in both cases.
            return null
        }
    }

}
