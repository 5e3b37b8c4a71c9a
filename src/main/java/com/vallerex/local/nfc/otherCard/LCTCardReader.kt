/*
 * Reads an IsoDep card with one fixed APDU, checks that the last two bytes match
 * NFcCmd.CMD_Footer, then reports an eight-byte card number and a card kind taken from bytes
 * 10..11 to the listener. The Boolean result tells whether a long enough response with a matching
 * status arrived, whether or not the kind was recognized.
 */
package com.vallerex.local.nfc.otherCard

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Parcelable

import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.NfcManager
import com.vallerex.utils.BytesUtils

import java.io.IOException

object LCTCardReader {
    // 读取卡片数据的APDU指令
    val readCommand = byteArrayOf(0x00, 0xB0.toByte(), 0x85.toByte(), 0x00, 0x00)


    @Throws(IOException::class)
    fun readLctCard(parcelable: Parcelable, readCardListener: ReadCardListener):Boolean{
        // Casting to Tag? still throws ClassCastException for a Parcelable that is not a Tag; a
        // tag without IsoDep gives null and ends at the final false.
        val isoDep = IsoDep.get(parcelable as Tag?)
        isoDep?.let {dep->
            val response =  NfcManager.apduTransceive(dep, readCommand)
         response?.let {

             // Responses of 17 bytes or fewer (too short for bytes 8..15 and the status word)
             // return false without notifying the listener.
             if (response.size > 17) {

                 // 判断末尾状态字是否与CMD_Footer一致
                 val statusWord =  response.sliceArray(response.size - 2..response.size - 1)
                 // A mismatching status word returns false without any listener call.
                 if (!(statusWord[0] ==  NFcCmd.CMD_Footer[0] && statusWord[1] == NFcCmd.CMD_Footer[1])) {
                     return false
                 }
                 // Bytes 8..15 inclusive become the card number; the kind bytes 10..11 lie inside
                 // this same range.
                 val icCardNum =  BytesUtils.bytesToHexString(response.sliceArray(8..15))
                 // 卡类型标识
                 val format =  BytesUtils.bytesToHexString(response.sliceArray(10..11))
                 // The exact matches are tested before the generic 66 prefix, so 6604 yields
                 // CARD_LCT_STUDENT, not CARD_LCT_NORMAL; reordering these branches would change
                 // that.
                 if (format == "6604") {
                     readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code,StatusCode.READCARD_SUCCESS.msg)
                     readCardListener.onReadICCardSuccess(icCardNum,StatusCode.CARD_LCT_STUDENT.code)
                 } else if (format == "6605") {
                     readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code,StatusCode.READCARD_SUCCESS.msg)
                     readCardListener.onReadICCardSuccess(icCardNum,StatusCode.CARD_LCT_OLD.code)
                 }else if (format.startsWith("66")) {
                     readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code,StatusCode.READCARD_SUCCESS.msg)
                     readCardListener.onReadICCardSuccess(icCardNum,StatusCode.CARD_LCT_NORMAL.code)
                 } else {
                     // An unknown kind reports failure with no card number, yet true is still
                     // returned below.
                     readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code,StatusCode.READCARD_FAILE.msg)
                 }
                 return true
             }
         }
        }


        // Reached for no IsoDep, a null response or a response of 17 bytes or fewer.
        return false
    }
}
