/*
 * Reads a SIM card's ICCID over IsoDep and reports it with the CMCC SIM card code; it returns
 * false, with no listener call, when any step fails.
 */
package com.vallerex.local.nfc.otherCard

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Parcelable

import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.NfcManager
import com.vallerex.utils.BytesUtils

import java.io.IOException

object SimCardReader {
    // 选择ICCID文件(EF 2FE2)
    val selectCommand = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x04, 0x02, 0x2F, 0xE2.toByte())
    // 读取ICCID(10字节)
    val readCommand = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x0A)

    @Throws(IOException::class)
    fun load(parcelable: Parcelable, readCardListener: ReadCardListener): Boolean {
        // A tag without IsoDep gives null here, so the reader declines it.
        val isoDep = IsoDep.get(parcelable as Tag?) ?: return false
        if (!SHBZCardReader.isStatusOk(NfcManager.apduTransceive(isoDep, selectCommand))) return false
        val response = NfcManager.apduTransceive(isoDep, readCommand)
        // At least 12 bytes are needed: ten bytes of data and the two status bytes after them.
        if (!SHBZCardReader.isStatusOk(response) || response!!.size < 12) return false
        // ICCID按半字节交换的BCD编码存放
        val iccid = BytesUtils.bytesToHexString(response.copyOfRange(0, 10))
            .chunked(2).joinToString("") { it.reversed() }.trimEnd('F', 'f')
        readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        readCardListener.onReadICCardSuccess(iccid, StatusCode.CARD_CMCC_SIM.code)
        return true
    }
}
