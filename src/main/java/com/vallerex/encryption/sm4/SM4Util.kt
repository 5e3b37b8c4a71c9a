/*
 * Makes random SM4 keys and encrypts data with SM4 in CBC mode with PKCS7 padding, using Bouncy
 * Castle's block cipher classes.
 */
package com.vallerex.encryption.sm4

import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.PKCS7Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import java.security.SecureRandom

object SM4Util {

    /** A random 128-bit SM4 key. */
    fun createSM4Key(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    /** SM4/CBC/PKCS7Padding with a 16-byte key and iv. */
    fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(SM4Engine()), PKCS7Padding())
        cipher.init(true, ParametersWithIV(KeyParameter(key), iv))
        val out = ByteArray(cipher.getOutputSize(data.size))
        var len = cipher.processBytes(data, 0, data.size, out, 0)
        // doFinal writes the last block with its padding, so 20 bytes of data give 32 bytes of
        // cipher text, and 16 bytes also give 32.
        len += cipher.doFinal(out, len)
        // Keeps only the bytes that processBytes and doFinal reported as written.
        return out.copyOf(len)
    }
}
