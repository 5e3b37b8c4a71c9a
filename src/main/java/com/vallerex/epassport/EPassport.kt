package com.vallerex.epassport

import android.graphics.Bitmap

/**
 * What EPassportUtil read from a passport chip. Names and dates are as the MRZ (DG1) holds them
 * (dates YYMMDD, the same form as the BAC key's inputs); nameOfHolder is DG11's full name.
 */
class EPassport {
    var nameOfHolder: String = ""
    var primaryIdentifier: String = ""
    var secondaryIdentifier: String = ""
    var gender: String = ""
    var dateOfBirth: String = ""
    var nationality: String = ""
    var dateOfExpiry: String = ""
    var documentNumber: String = ""
    /** DG2's face, only when the read asked for it. */
    var headBitmap: Bitmap? = null
    /** Passive authentication: the data groups match the SOD's hashes and the SOD's signature holds. */
    var passiveAuth: Boolean = false
    /** Chip authentication (DG14 key) succeeded and the chip answered under the new session keys. */
    var chipAuth: Boolean = false
    /** Milliseconds the chip read took. */
    var duration: Long = 0L
}
