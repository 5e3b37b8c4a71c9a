package com.vallerex.constants

/**
 * APDUs sent to the ID card over NfcB. Each CMD_READ_DATA row is the file select followed by the
 * binary reads whose replies, joined, make that sector (214, 256, 1024 and 1024 bytes).
 */
object NFcCmd {
    val CMD_READ_UUID = byteArrayOf(0x00, 0x36, 0x00, 0x00, 0x08)
    val CMD_SectorDN = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60, 0x02)
    val CMD_READ_DN = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0x00, 0x20)
    val CMD_InternalAuthentic = byteArrayOf(0x00, 0x88.toByte(), 0x00, 0x52, 0x0A, 0xF0.toByte(), 0x00, 0x0E, 0x0C, 0x89.toByte(), 0x53, 0xC3.toByte(), 0x09, 0xD7.toByte(), 0x3D, 0x08)
    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00)

    private fun select(file: Int) = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, (file shr 8).toByte(), file.toByte())

    private fun reads(size: Int): Array<ByteArray> = (0 until size step 0xD6).map { offset ->
        byteArrayOf(0x00, 0xB0.toByte(), (offset shr 8).toByte(), offset.toByte(), minOf(0xD6, size - offset).toByte())
    }.toTypedArray()

    val CMD_READ_DATA: Array<Array<ByteArray>> = arrayOf(
        arrayOf(select(0x0101)) + reads(214),
        arrayOf(select(0x0102)) + reads(256),
        arrayOf(select(0x0103)) + reads(1024),
        arrayOf(select(0x0104)) + reads(1024)
    )
}
