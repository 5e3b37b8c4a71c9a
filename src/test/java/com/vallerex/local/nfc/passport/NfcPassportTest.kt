/*
 * Runs the NFC passport reader against a simulated chip and a local DecodeServer. setUp builds a
 * reader of type NFC_PASSPORT with its cache off and requires init to succeed. It then registers a
 * chip under tagId with known MRZ data and a small JPEG face, and tearDown removes that chip. Each
 * test calls readPassportStart with a mock IsoDep tag plus the document number, birth date and
 * expiry date. waitFor then idles the main looper until the listener's lists show a result.
 * Constant.isPassportPhoto is global, so setUp sets it back to false before every test.
 */
package com.vallerex.local.nfc.passport

import android.content.Intent
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.net.SocketManager
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.DeviceIdUtil
import net.sf.scuba.data.Gender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.passport.PassportChip
import stubs.passport.ChipsInField
import stubs.server.DecodeServer
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** NFC passport reading (ReadCardNfcPassport + EPassportUtil) against the passport chip stand-in. */
@RunWith(RobolectricTestRunner::class)
class NfcPassportTest {
    /**
     * UID of the mock tag; the chip registered under these bytes answers for it until tearDown or
     * a test unregisters it.
     */
    private val tagId = byteArrayOf(0x50, 0x41, 0x53, 0x53)
    private lateinit var server: DecodeServer
    private lateinit var reader: ReadCardOutMethod
    private val states = CopyOnWriteArrayList<Pair<Int, String>>()
    private val passports = CopyOnWriteArrayList<EPassportData>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(cardType: Int, text: String) { states += cardType to text }
        override fun onReadIDCardSuccess(result: IdCardData) {}
        override fun onReadICCardSuccess(cardNumber: String, cardType: Int) {}
        override fun onReadPassportSuccess(result: EPassportData) { passports += result }
    }

    @Before
    fun setUp() {
        server = DecodeServer.start()
        Robolectric.setupContentProvider(DeviceIdUtil.CostomContentProvider::class.java) // as at process start
        SocketManager.removeIpAndPort("primary.server.example", 9999)
        SocketManager.removeIpAndPort("backup.server.example", 9999)
        ReadCardManager.contextWeakReference = WeakReference(null)
        reader = ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildAppId("passport-app")
            .buildIpAndPort("127.0.0.1", server.port()).buildReadCardType(ReadCardType.NFC_PASSPORT)
            .buildOpenLocalCache(false).buildCreate()
        var code = 0
        reader.readCardInit(object : InitListener { override fun onResponse(code0: Int, msg: String) { code = code0 } })
        // Init has to report ININ_OK before readCardInit returns, because code is checked without
        // waiting.
        assertEquals(StatusCode.ININ_OK.code, code)
        // A blank 48x60 bitmap, compressed to JPEG, serves as the chip's face image; the first
        // test checks the width that comes back.
        val face = ByteArrayOutputStream().also {
            Bitmap.createBitmap(48, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        ChipsInField.register(tagId, PassportChip(PassportChip.Holder().apply {
            // These three MRZ values match the defaults that read() passes, so the chip accepts
            // the read unless a test changes one of them.
            documentNumber = "E12345678"; dateOfBirth = "900115"; dateOfExpiry = "300101"; surname = "ZHANG"
            givenNames = "SAN"; nationality = "CHN"; fullName = "ZHANG<<SAN"; gender = Gender.MALE; faceJpeg = face
        }))
        // Photo decoding is off by default, and only the first test switches it on.
        Constant.isPassportPhoto = false
    }

    @After
    fun tearDown() {
        ChipsInField.unregister(tagId)
        server.close()
    }

    /**
     * Tag.createMockTag needs one extras Bundle per tech, so an empty Bundle is made for each.
     */
    private fun intent(vararg techs: Int) = Intent().putExtra(NfcAdapter.EXTRA_TAG,
        Tag.createMockTag(tagId, techs, Array(techs.size) { Bundle() }, 0L))

    private fun read(dateOfBirth: String = "900115") =
        reader.readPassportStart(intent(3 /* IsoDep */), "E12345678", dateOfBirth, "300101", listener)

    /**
     * Polls every 10 ms for up to 8 s, idling the main looper so posted callbacks run; the final
     * assert fails the test if the condition never became true.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    @Test
    fun passportReadReturnsHoldersMrzData() {
        Constant.isPassportPhoto = true
        read()
        waitFor { passports.isNotEmpty() }
        val p = passports[0]
        // The expected nameOfHolder, ZHANG, SAN, is the two identifiers joined by a comma and a
        // space.
        assertEquals(listOf("ZHANG, SAN", "ZHANG", "SAN", "MALE", "900115", "CHN", "300101", "E12345678"),
            listOf(p.nameOfHolder, p.primaryIdentifier, p.secondaryIdentifier, p.gender, p.dateOfBirth,
                p.nationality, p.dateOfExpiry, p.documentNumber))
        // A width of 48 matches the bitmap built in setUp, and the photo is present only because
        // isPassportPhoto is true in this test.
        assertEquals(48, p.headBitmap!!.width)
        assertTrue(p.passiveAuth && p.chipAuth)
        assertTrue(states.contains(StatusCode.READCARD_SUCCESS.code to StatusCode.READCARD_SUCCESS.msg))
        // login has to be the first exchange with the server.
        assertEquals("login", server.received()[0])
    }

    @Test
    fun wrongDateOfBirthFailsBacAndIsReported() {
        // This birth date is one day off the registered one, so the key derived from the MRZ data
        // no longer matches the chip's.
        read(dateOfBirth = "900116")
        waitFor { states.any { it.first == StatusCode.READCARD_FAILE.code } }
        assertEquals(StatusCode.READCARD_FAILE.code to StatusCode.READCARD_FAILE.msg, states.last())
        // The first read and three retries each fail BAC.
        assertEquals(4, states.count { it == (StatusCode.READCARD_READING.code to "解码异常，重试中") })
        assertTrue(passports.isEmpty())
    }

    @Test
    fun tagWithoutIsoDepIsRefused() {
        // Tech 1 alone means no IsoDep. The refusal happens synchronously, since states is checked
        // without idling the looper, and it is the only state recorded.
        reader.readPassportStart(intent(1 /* NfcA */), "E12345678", "900115", "300101", listener)
        assertEquals(listOf(StatusCode.READCARD_FAILE.code to "不支持的标签"), states)
    }

    @Test
    fun sameDocumentIsAnsweredFromTheCache() {
        // This builder call has no buildCreate, yet it is expected to switch the cache on for the
        // reader built in setUp.
        ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildOpenLocalCache(true)
        read()
        waitFor { passports.size == 1 }
        ChipsInField.unregister(tagId) // the chip is gone: only the cache can answer
        read()
        waitFor { passports.size == 2 }
        // The second answer must be the very same object that was delivered the first time.
        assertSame(passports[0], passports[1])
    }
}
