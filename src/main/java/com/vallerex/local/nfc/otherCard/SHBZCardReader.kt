/*
 * Sends the fixed command in selectCommand to an IsoDep card and, when the reply ends in 90 00,
 * reports the tag's historical bytes as the card number of kind CARD_SB. selectCard stores the
 * IsoDep in the shared isoDep field before reading the historical bytes from it.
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

object SHBZCardReader {

    /**
     * Overwritten by each selectCard call that gets an IsoDep; null before the first.
     */
    var isoDep: IsoDep? = null
    var selectCommand = "00A404000F7378312E73682EC9E7BBE1B1A3D5CF" //选择封装内固定值

    /**
     * 判断Array末尾是否为90 00
     */
    fun isStatusOk(response: ByteArray?): Boolean {
        if(null == response) return false
        // At least two bytes are needed: [0x6A, 0x90, 0x00] gives true, [0x00] gives false.
        return if (response.size >= 2) {
            response[response.size - 2] == 0x90.toByte() && response[response.size - 1] == 0x00.toByte()
        } else {
            false
        }
    }

    @Throws(IOException::class)
    fun selectCard(parcelable: Parcelable, readCardListener: ReadCardListener):Boolean{
        return IsoDep.get(parcelable as Tag?)?.let {
            isoDep = it
            val selectResponse = NfcManager.apduTransceive(it, BytesUtils.hexStringToBytes(selectCommand))
            // The number comes from the historical bytes, not from selectResponse.
            val icNo = BytesUtils.bytesToHexString(isoDep?.historicalBytes)
            // With a good status the result is true even when failure is reported for an empty
            // number; a bad status returns false with no listener call.
            return if (isStatusOk(selectResponse)){
                if(!icNo.isNullOrEmpty()){
                    // 成功读取
                    readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code,StatusCode.READCARD_SUCCESS.msg)
                    readCardListener.onReadICCardSuccess(icNo,StatusCode.CARD_SB.code)
                }else{
                    readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code,StatusCode.READCARD_FAILE.msg)
                }
                true
            }else{
                false
            }
        }?:run {
            // Only reached when IsoDep.get returns null, because the inner return leaves the
            // function directly.
            false
        }
    }
}
