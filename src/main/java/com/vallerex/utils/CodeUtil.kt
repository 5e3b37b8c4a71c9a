/*
 * Thin wrappers that pass hex work to BytesUtils, plus helpers for hex-to-decimal and subarrays.
 */
package com.vallerex.utils

object CodeUtil {
    @JvmStatic
    fun bytesToHexString(bytes: ByteArray?): String = BytesUtils.bytesToHexString(bytes)

    @JvmStatic
    fun hexStringToByte(hex: String?): ByteArray = BytesUtils.hexStringToBytes(hex)

    /**
     * Surrounding spaces are trimmed, so " ff " gives 255.
     */
    @JvmStatic
    fun hexToDec(hex: String): Int = hex.trim().toInt(16)

    /** count bytes of src from start. */
    @JvmStatic
    fun subBytes(src: ByteArray, start: Int, count: Int): ByteArray = src.copyOfRange(start, start + count)
}
