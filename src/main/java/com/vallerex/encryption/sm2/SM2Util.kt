package com.vallerex.encryption.sm2

import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import java.security.SecureRandom

object SM2Util {

    /**
     * Encrypts data with an SM2 public key given as 64 bytes X||Y on the sm2p256v1 curve.
     * The result is C1||C3||C2 (GM/T 0003), C1 starting with 0x04.
     */
    fun encrypt(publicKey: ByteArray, data: ByteArray): ByteArray {
        val curve = GMNamedCurves.getByName("sm2p256v1")
        val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
        val point = curve.curve.decodePoint(byteArrayOf(0x04) + publicKey)
        val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        engine.init(true, ParametersWithRandom(ECPublicKeyParameters(point, domain), SecureRandom()))
        return engine.processBlock(data, 0, data.size)
    }
}
