package com.vallerex.bean

import java.io.Serializable

/** A foreigner's permanent residence card as the decode server returns it (new and 2017 versions). */
data class YjzCard(
    var id: String,
    var startDate: String,
    var endDate: String,
    var birthday: String,
    var sex: String,
    var nationlity: String,
    var cardType: String,
    var cardVersion: String,
    var nameChinese: String,
    var nameEnglish: String,
    var nameEnglishAdd: String,
    var renewalNumber: String,
    var historicalNumber: String,
    var issue: String,
    var image: ByteArray = ByteArray(0)
) : Serializable
