/*
 * Holds the fields read from one identity card, as text plus the card's image bytes, and is
 * Serializable.
 */
package com.vallerex.bean

import java.io.Serializable

/**
 * image defaults to an empty array, so it is the only field a caller may omit.
 */
data class IdCardDataResult(
    var id: String,
    var startDate: String,
    var birthday: String,
    var sex: String,
    var address: String,
    var name: String,
    var issue: String,
    var image: ByteArray = ByteArray(0),
    var endDate: String,
    var nation: String,
    var passCheckId: String,
    var issuesNumber: String,
    var cardType: String
) : Serializable
