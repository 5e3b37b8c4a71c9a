/*
 * Carries one socket reply: a code and a message, plus an optional token, raw data and card
 * results, with derived success and token-expiry flags.
 */
package com.vallerex.bean

import java.io.Serializable

data class ResultSocketData(
    val code: String,
    val msg: String,
    var type: String? = null,
    var token: String? = null,
    var idCard: IdCardDataResult? = null,
    var data: ByteArray? = null,
    var gatCard: IdCardDataResult? = null,
    var yjzNewCard: YjzCard? = null,
    var yjzOldCard: YjzCard? = null
) : Serializable {
    /**
     * Success means code is exactly "00"; any other code, including an empty one, counts as
     * failure.
     */
    val isSuccess: Boolean
        get() = code == "00"

    /**
     * Expiry is judged from msg alone, via the package-level isTokenExpired function, not from
     * code.
     */
    val isTokenExpired: Boolean
        get() = com.vallerex.bean.isTokenExpired(msg)
}
