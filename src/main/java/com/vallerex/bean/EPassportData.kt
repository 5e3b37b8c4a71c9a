/*
 * Holds an e-passport's holder details, face image, passive and chip authentication results and a
 * duration, with empty or false defaults so it can be filled field by field.
 */
package com.vallerex.bean

import android.graphics.Bitmap

data class EPassportData(
    var nameOfHolder: String = "",
    var primaryIdentifier: String = "",
    var secondaryIdentifier: String = "",
    var gender: String = "",
    var dateOfBirth: String = "",
    var nationality: String = "",
    var dateOfExpiry: String = "",
    var documentNumber: String = "",
    var headBitmap: Bitmap? = null,
    var passiveAuth: Boolean = false,
    var chipAuth: Boolean = false,
    var duration: Long = 0L
)
