/*
 * Receives readCardInit's status codes, such as ININ_ING, ININ_OK or ININ_FAILE, with an optional
 * message.
 */
package com.vallerex.listener

interface InitListener {
    fun onResponse(code: Int, msg: String = "")
}
