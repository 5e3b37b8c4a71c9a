/*
 * Lets jmrtd's PassportService talk to an Android IsoDep tag: open connects, transmit sends each
 * command's bytes and wraps the reply, and close disconnects, while the service state follows
 * these steps.
 */
package com.vallerex.epassport

import android.nfc.tech.IsoDep
import java.io.IOException
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU

/** scuba's CardService over an Android IsoDep (scuba-smartcards has no IsoDep service of its own). */
class IsoDepCardService(private val isoDep: IsoDep) : CardService() {
    override fun open() {
        // The tag may already be connected by the caller, and this check keeps that connection.
        if (!isoDep.isConnected) {
            isoDep.connect()
        }
        state = SESSION_STARTED_STATE
    }

    override fun isOpen(): Boolean = isoDep.isConnected

    override fun transmit(command: CommandAPDU): ResponseAPDU {
        try {
            return ResponseAPDU(isoDep.transceive(command.bytes))
        } catch (e: IOException) {
            // IO errors become CardServiceException, the type that jmrtd's calls declare.
            throw CardServiceException("IsoDep: " + e.message)
        }
    }

    override fun getATR(): ByteArray? = isoDep.historicalBytes

    override fun close() {
        isoDep.close()
        state = SESSION_STOPPED_STATE
    }

    override fun isConnectionLost(e: Exception): Boolean = !isoDep.isConnected
}
