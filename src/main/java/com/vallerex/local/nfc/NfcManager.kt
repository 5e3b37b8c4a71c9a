/*
 * Exchanges raw byte frames with an NFC tag through NfcA, NfcB or IsoDep, returning the reply or
 * null on failure. Each helper connects if needed, sends one frame and closes in finally, so every
 * call opens its own link. writeFirstMsg stores an NfcB handle that writeMsg reuses and trims.
 */
package com.vallerex.local.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB

import com.vallerex.constants.LocalCmd
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

object NfcManager {
    private var logTag: String? = "NfcManager"
    private var nfcB: NfcB? = null


    /**
     * The return inside try still runs finally, so the link is closed before the reply reaches the
     * caller; exceptions are logged and give null.
     */
    fun transceiveNfcB(nfc: NfcB, bytes: ByteArray): ByteArray? {
        try {
            if (!nfc.isConnected) nfc.connect()
            return if (nfc.isConnected) nfc.transceive(bytes) else null
        } catch (e: Exception) {
            LogUtils.i(logTag, "nfc APDU异常：${e.message}")
        } finally {
            nfc.close()
        }
        return null
    }

    fun transceiveNfcA(nfc: NfcA, bytes: ByteArray): ByteArray? {
        try {
            if (!nfc.isConnected) nfc.connect()
            LogUtils.i(logTag, "nfcAPDU发送数据：${BytesUtils.bytesToHexString(bytes)}")
            var result: ByteArray? = null
            if (nfc.isConnected) {
                result = nfc.transceive(bytes)
                LogUtils.i(logTag, "nfcAPDU返回数据：${BytesUtils.bytesToHexString(result)}")
            }
            return result
        } catch (e: Exception) {
            LogUtils.i(logTag, "nfc APDU异常：${e.message}")
        } finally {
            nfc.close()
        }
        return null
    }

    fun transceiveIsoDep(isoDep: IsoDep, bytes: ByteArray): ByteArray? {
        try {
            if (!isoDep.isConnected) isoDep.connect()
            LogUtils.i(logTag, "nfcAPDU发送数据：${BytesUtils.bytesToHexString(bytes)}")
            var result: ByteArray? = null
            if (isoDep.isConnected) {
                result = isoDep.transceive(bytes)
                LogUtils.i(logTag, "nfcAPDU返回数据：${BytesUtils.bytesToHexString(result)}")
            }
            return result
        } catch (e: Exception) {
            LogUtils.i(logTag, "nfc APDU异常：${e.message}")
        } finally {
            isoDep.close()
        }
        return null
    }

    /**
     * 第一次写
     */
    fun writeFirstMsg(tag: Tag?, bytes: ByteArray): ByteArray? {
        if (tag == null) return null
        // Replaces the shared nfcB used by every later writeMsg call.
        nfcB = NfcB.get(tag)
        return writeMsg(bytes)
    }

    /**
     * 写入数据
     */
    fun writeMsg(bytes: ByteArray): ByteArray? {
        // Returns null until writeFirstMsg sets nfcB. A 10-byte reply holding CMD_Footer's first
        // two bytes at indexes 7 and 8 comes back as its first 7 bytes; other endings, or replies
        // of two bytes or fewer, give null.
        var total: ByteArray? = null
        try {
            val nfc = nfcB ?: return null
            total = transceiveNfcB(nfc, bytes) ?: return null
            if (total.size <= 2) return null
            // 解析返回码结尾，判断是否为结尾标志，去掉后三个字节
            if (total[total.size - 3] == LocalCmd.CMD_Footer[0] &&
                    total[total.size - 2] == LocalCmd.CMD_Footer[1])
                total = total.copyOfRange(0, total.size - 3)
            else total = null
        } catch (e: Exception) {
            LogUtils.i(logTag, "nfc 异常：${e.message}")
            total = null
        }
        return total
    }

    /**
     * 传入的Nfc
     */
    fun apduTransceive(nfc : Any, bytes: ByteArray): ByteArray? {
        // Other types give null, the same value a failed exchange returns.
        return when (nfc) {
            is NfcA -> transceiveNfcA(nfc, bytes)
            is NfcB -> transceiveNfcB(nfc, bytes)
            is IsoDep -> transceiveIsoDep(nfc, bytes)
            else -> null
        }
    }
}
