package com.vallerex.epassport

import android.graphics.BitmapFactory
import android.nfc.tech.IsoDep
import android.os.SystemClock
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import java.security.MessageDigest
import java.security.Signature

/**
 * Reads an ICAO e-passport chip with jmrtd: BAC with the MRZ key (document number, date of birth,
 * date of expiry, YYMMDD), chip authentication with DG14's key, DG1 (MRZ), DG11 (full name), DG2
 * (face, when asked) and passive authentication against the SOD.
 */
object EPassportUtil {
    private const val TAG = "EPassportUtil"

    /** Reads on the calling thread and ends with callback.result: the passport, or null on failure. */
    @JvmStatic
    fun startReadTask(
        isoDep: IsoDep, documentNumber: String, dateOfBirth: String, dateOfExpiry: String,
        readPhoto: Boolean, callback: EPassportCallback
    ) {
        val start = SystemClock.elapsedRealtime()
        val service = PassportService(
            IsoDepCardService(isoDep), PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
            PassportService.DEFAULT_MAX_BLOCKSIZE, false, true
        )
        val passport = try {
            read(service, BACKey(documentNumber, dateOfBirth, dateOfExpiry), readPhoto, callback)
                .apply { duration = SystemClock.elapsedRealtime() - start }
        } catch (e: Exception) {
            callback.logCat(TAG, "read failed: $e")
            null
        } finally {
            service.close()
        }
        callback.result(passport)
    }

    private fun read(service: PassportService, bacKey: BACKey, readPhoto: Boolean, callback: EPassportCallback): EPassport {
        service.open()
        service.sendSelectApplet(false)
        service.doBAC(bacKey)
        callback.logCat(TAG, "BAC done")
        // Raw bytes of every data group read, by number, for passive authentication.
        val files = HashMap<Int, ByteArray>()
        fun file(number: Int, fid: Short) = service.getInputStream(fid).readBytes().also { files[number] = it }

        val passport = EPassport()
        try {
            val dg14 = DG14File(file(14, PassportService.EF_DG14).inputStream())
            val key = dg14.chipAuthenticationPublicKeyInfos.first()
            val oid = dg14.chipAuthenticationInfos.firstOrNull()?.objectIdentifier
                ?: ChipAuthenticationInfo.ID_CA_ECDH_3DES_CBC_CBC
            service.doEACCA(key.keyId, oid, key.objectIdentifier, key.subjectPublicKey)
            passport.chipAuth = true
            callback.logCat(TAG, "chip authentication done")
        } catch (e: Exception) {
            // No DG14 or a refused key: go on under a fresh BAC session.
            callback.logCat(TAG, "no chip authentication: $e")
            service.sendSelectApplet(false)
            service.doBAC(bacKey)
        }
        val mrz = DG1File(file(1, PassportService.EF_DG1).inputStream()).mrzInfo
        passport.primaryIdentifier = mrz.primaryIdentifier.replace('<', ' ').trim()
        passport.secondaryIdentifier = mrz.secondaryIdentifier.replace('<', ' ').trim()
        passport.gender = mrz.gender.toString()
        passport.dateOfBirth = mrz.dateOfBirth
        passport.nationality = mrz.nationality
        passport.dateOfExpiry = mrz.dateOfExpiry
        passport.documentNumber = mrz.documentNumber
        try {
            passport.nameOfHolder = DG11File(file(11, PassportService.EF_DG11).inputStream()).nameOfHolder
                .replace("<<", ", ").replace('<', ' ').trim()
        } catch (e: Exception) {
            callback.logCat(TAG, "no DG11: $e")
        }
        if (readPhoto) {
            val face = DG2File(file(2, PassportService.EF_DG2).inputStream())
                .faceInfos.flatMap { it.faceImageInfos }.firstOrNull()
            if (face != null) {
                val image = face.imageInputStream.readBytes()
                passport.headBitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
            }
        }
        passport.passiveAuth = try {
            passiveAuth(SODFile(service.getInputStream(PassportService.EF_SOD)), files)
        } catch (e: Exception) {
            callback.logCat(TAG, "passive authentication failed: $e")
            false
        }
        return passport
    }

    /** The SOD's hashes match the data groups read, and its document signer signed them. */
    private fun passiveAuth(sod: SODFile, files: Map<Int, ByteArray>): Boolean {
        val digest = MessageDigest.getInstance(sod.digestAlgorithm)
        if (!files.all { (number, bytes) -> sod.dataGroupHashes[number]?.contentEquals(digest.digest(bytes)) == true }) {
            return false
        }
        val signature = Signature.getInstance(sod.digestEncryptionAlgorithm)
        signature.initVerify(sod.docSigningCertificate)
        // eContent: the signed attributes, once jmrtd has checked their message digest of the hashes.
        signature.update(sod.eContent)
        return signature.verify(sod.encryptedDigest)
    }
}
