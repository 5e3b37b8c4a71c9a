package com.vallerex.bean

import android.graphics.Bitmap
import java.io.Serializable

/**
 * One card holder's data. The first fifteen parameters are in the order the readers pass them
 * positionally; the rest are passed by name. type is the card kind (StatusCode.CARD_IDCARD...).
 */
data class IdCardData(
    var address: String = "",
    var birthday: String = "",
    var dn: String = "",
    var endDate: String = "",
    var id: String = "",
    var image: ByteArray? = byteArrayOf(),
    var issue: String = "",
    var cardVersion: String = "",
    var name: String = "",
    var nation: String = "",
    var sex: String = "",
    var startDate: String = "",
    var type: Int = 0,
    var uuid: String = "",
    var cardType: String = "",
    var passportNo: String = "",
    var licensingAuthority: String = "",
    var nationlity: String = "",
    var nameChinese: String = "",
    var nameEnglish: String = "",
    var nameEnglishAdd: String = "",
    var renewalNumber: String = "",
    var historicalNumber: String = "",
    var distime: Long = 0L,
    @Transient var bitmap: Bitmap? = null
) : Serializable
