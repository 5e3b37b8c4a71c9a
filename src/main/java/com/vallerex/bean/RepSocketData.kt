package com.vallerex.bean

/**
 * One reply of the decode server: data is the decrypted payload for the next card step, idCard
 * the final card holder's data.
 */
data class RepSocketData(
    val data: ByteArray?,
    val idCard: IdCardData?,
    val msg: String,
    val success: Boolean,
    val type: String,
    val code: String
)
