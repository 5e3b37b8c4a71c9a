package com.vallerex.epassport

/** Progress lines and the outcome of one EPassportUtil read. */
interface EPassportCallback {
    fun logCat(tag: String, msg: String)

    /** The passport read, or null when the chip could not be read (BAC refused, tag lost...). */
    fun result(passport: EPassport?)
}
