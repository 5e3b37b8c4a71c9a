/*
 * Bundles two mutable byte arrays, cryptedData and cryptedKey, each empty by default.
 */
package com.vallerex.bean

data class EncryptedData (
    var cryptedData:ByteArray=ByteArray(0),
    var cryptedKey:ByteArray=ByteArray(0)
)
