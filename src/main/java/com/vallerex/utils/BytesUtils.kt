/*
 * Converts between bytes, hex text and big-endian Ints; byte4ToInt reads from offset, so bytes 00
 * 00 01 02 give 258, and intToByteArray(258) gives them back.
 */
package com.vallerex.utils

object BytesUtils {
    /** Contiguous upper-case hex; null gives "". */
    @JvmStatic
    fun bytesToHexString(bytes: ByteArray?): String {
        if (bytes == null) return ""
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) sb.append(String.format("%02X", b.toInt() and 0xFF))
        return sb.toString()
    }

    @JvmStatic
    fun hexStringToBytes(hex: String?): ByteArray {
        val digits = hex?.replace(" ", "") ?: return ByteArray(0)
        // Spaces are removed first, then each two digits make one byte: "0A FF" gives 0x0A, 0xFF.
        // An odd last digit is dropped, and a non-hex digit throws NumberFormatException.
        return ByteArray(digits.length / 2) { digits.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * A null array counts as all zero.
     */
    @JvmStatic
    fun isByteArrayAllZero(bytes: ByteArray?): Boolean = bytes == null || bytes.all { it.toInt() == 0 }

    /** Big-endian 4 bytes to Int. */
    @JvmStatic
    fun byte4ToInt(bytes: ByteArray, offset: Int = 0): Int =
        (bytes[offset].toInt() and 0xFF shl 24) or (bytes[offset + 1].toInt() and 0xFF shl 16) or
            (bytes[offset + 2].toInt() and 0xFF shl 8) or (bytes[offset + 3].toInt() and 0xFF)

    /** Int to big-endian 4 bytes. */
    @JvmStatic
    fun intToByteArray(value: Int): ByteArray =
        byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

    /**
     * Returns a new array with first's bytes followed by second's.
     */
    @JvmStatic
    fun concatByteArray(first: ByteArray, second: ByteArray): ByteArray = first + second
}
