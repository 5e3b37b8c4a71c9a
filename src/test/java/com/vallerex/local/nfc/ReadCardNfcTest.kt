/*
 * Drives the NFC path of the card-reading SDK under Robolectric by feeding mock tags through
 * readCardStart and collecting what the listener reports. Each test builds an SDK with sdk(),
 * which points it at a local DecodeServer stub and requires init to succeed. IC cards are then
 * presented with present(), and ID cards, which need server exchanges, go through read(). The
 * three thread-safe lists belong to the test instance and are only ever appended to, so read()
 * measures progress by how their sizes change. Assertions on server.received() check the order of
 * the requests the SDK sends.
 */
package com.vallerex.local.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.net.SocketManager
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import stubs.nfc.IdCard
import stubs.nfc.IsoDepCards
import stubs.server.DecodeServer
import stubs.server.IdCardHolder
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ReadCardNfcTest {
    /**
     * Each entry pairs a status code with its text; a failed read shows up here as a
     * READCARD_FAILE entry.
     */
    private val states = CopyOnWriteArrayList<Pair<Int, String?>>()
    private val icCards = CopyOnWriteArrayList<Pair<String?, Int>>()
    private val idCards = CopyOnWriteArrayList<IdCardData>()
    /**
     * Callbacks can come from a worker thread or from the main looper, so the lists are
     * copy-on-write and can be read from the test thread while they grow.
     */
    private val listener = object : ReadCardListener {
        override fun onReadCardState(cardType: Int, text: String?) { states += cardType to text }
        override fun onReadIDCardSuccess(result: IdCardData) { idCards += result }
        override fun onReadICCardSuccess(cardNumber: String?, cardType: Int) { icCards += cardNumber to cardType }
    }

    /**
     * A new stub server starts for each test instance, and stopServer closes it after each test.
     */
    private val server = DecodeServer.start()
    private val holder = IdCardHolder("林晓梅", "2", "01", "19910305", "浙江省杭州市西湖区文三路88号", "330106199103050048",
        "杭州市公安局西湖分局", "20210310", "20410310")

    @After
    fun stopServer() = server.close()

    private fun sdk(vararg scan: EnableCardScanType, appId: String = "app-under-test"): ReadCardOutMethod {
        // This is set before the builder runs, so the SDK logs in with this appId; loginRefused
        // passes its own value here.
        Constant.APPID = appId
        org.robolectric.Robolectric.setupContentProvider(com.vallerex.utils.DeviceIdUtil.CostomContentProvider::class.java, "com.lanlelia.xzmsapp.deviceid")
        SocketManager.removeIpAndPort("primary.server.example", 9999)
        SocketManager.removeIpAndPort("backup.server.example", 9999)
        // Clears the static context reference so that a build from an earlier test does not carry
        // into this one.
        ReadCardManager.contextWeakReference = WeakReference(null)
        val sdk = ReadCardManager.builder(RuntimeEnvironment.getApplication())
            .buildIpAndPort("127.0.0.1", server.port()).buildReadCardType(ReadCardType.NFC)
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE).buildOpenLocalCache(true)
            .buildEnableCardScanType(*scan).buildCreate()
        var code = 0
        // Init has to answer before readCardInit returns, because code is checked on the next line
        // without any waiting.
        sdk.readCardInit(object : InitListener { override fun onResponse(code0: Int, msg: String) { code = code0 } })
        assertEquals(StatusCode.ININ_OK.code, code)
        return sdk
    }

    private fun present(sdk: ReadCardOutMethod, tag: Tag) {
        sdk.readCardStart(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag), listener)
        // Idling the main looper delivers the callbacks posted to it; the IC-card tests assert
        // right after this call, so those reads must be complete when it returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presents an ID card and waits (idling the main looper) until the read succeeds or fails. */
    private fun read(sdk: ReadCardOutMethod, card: IdCard) {
        // Counts the reads finished so far, successes plus failures, and the loop below waits
        // until this sum grows. For example, with 1 ID card and 0 failures recorded, done is 1 and
        // the loop ends once the sum reaches 2.
        val done = idCards.size + states.count { it.first == StatusCode.READCARD_FAILE.code }
        present(sdk, card.tag())
        val end = System.currentTimeMillis() + 9000
        while (idCards.size + states.count { it.first == StatusCode.READCARD_FAILE.code } == done) {
            // After nine seconds this fails with the collected states in its message, so a stuck
            // read ends the test instead of hanging it.
            check(System.currentTimeMillis() < end) { "no result; states: $states" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun tagWithoutNfcB_isReportedAsIcCardWithItsId() {
        val sdk = sdk()
        val extras = Bundle().apply { putShort(NfcA.EXTRA_SAK, 0x08); putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(4, 0)) }
        // The UID bytes 0x1A 0x2B 0x3C 0x4D are expected back as the upper-case hex string
        // 1A2B3C4D; NfcA is the only tech listed.
        present(sdk, Tag.createMockTag(byteArrayOf(0x1A, 0x2B, 0x3C, 0x4D), intArrayOf(1), arrayOf(extras), 0))
        assertEquals(listOf("1A2B3C4D" to StatusCode.CARD_IC.code), icCards)
    }

    @Test
    fun enabledIsoDepCards_areReportedWithTheirCodes() {
        val sdk = sdk(EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_SB, EnableCardScanType.CARD_CMCC_SIM)
        present(sdk, IsoDepCards.Lct(byteArrayOf(1, 1, 1, 1), "3100660112345678", "20240101", "20341231").tag())
        // The expected number is these five bytes in hex: 0x86 0x01 0x23 0x45 0x67 becomes
        // 8601234567.
        present(sdk, IsoDepCards.SocialSecurity(byteArrayOf(2, 2, 2, 2), byteArrayOf(0x86.toByte(), 0x01, 0x23, 0x45, 0x67)).tag())
        present(sdk, IsoDepCards.Sim(byteArrayOf(3, 3, 3, 3), "89860012345678901234").tag())
        // Each present() finishes before the next one starts, so the list follows the order in
        // which the cards were shown.
        assertEquals(listOf(
            "3100660112345678" to StatusCode.CARD_LCT_NORMAL.code,
            "8601234567" to StatusCode.CARD_SB.code,
            "89860012345678901234" to StatusCode.CARD_CMCC_SIM.code), icCards)
    }

    @Test
    fun tokenExpiredReply_reconnectsAndLogsInAgain() {
        val sdk = sdk()
        server.failNext(DecodeServer.Failure.TOKEN_EXPIRED)
        read(sdk, IdCard.of(holder))
        assertEquals(holder.id, idCards.single().id)
        // After the expired-token reply, the SDK logs in again and repeats dn2 before it moves on
        // to BBB2.
        assertEquals(listOf("login", "dn2", "login", "dn2", "BBB2"), server.received().take(5))
    }

    @Test
    fun loginRefused_endsTheReadWithTheServersMessage() {
        val sdk = sdk(appId = "")
        read(sdk, IdCard.of(holder))
        // The server's refusal reaches the listener as the last state, and no request follows
        // login.
        assertEquals(StatusCode.READCARD_FAILE.code to "读卡失败，appId为空，登录失败", states.last())
        assertEquals(listOf("login"), server.received())
    }

    @Test
    fun allZeroSector_isRetriedThenTheReadFails() {
        val sdk = sdk()
        val card = IdCard.of(holder)
        // Keeps the holder's UID, text and photo sectors but replaces the second sector with a
        // zero-filled 214-byte array.
        read(sdk, IdCard(card.uid, byteArrayOf(9) + ByteArray(31) { it.toByte() }, ByteArray(214),
            holder.toTextSector(), holder.toPhotoSector(), ByteArray(1024)))
        assertTrue(states.any { it.second == "扇区数据为空或者0，重试中" })
        assertEquals(StatusCode.READCARD_FAILE.code to StatusCode.READCARD_FAILE.msg, states.last())
        // Four dn2 exchanges are expected and BB11 is never sent, so the read ends before the
        // later exchanges seen in a successful read.
        assertEquals(4, server.received().count { it == "dn2" })
        assertFalse("BB11" in server.received())
    }

    @Test
    fun sameCardAgain_isAnsweredFromTheCacheWithoutTheServer() {
        val sdk = sdk()
        val card = IdCard.of(holder)
        read(sdk, card)
        // Records the number of exchanges after the first read; the second read must add none.
        val exchanged = server.received().size
        read(sdk, card)
        assertEquals(2, idCards.size)
        assertEquals(idCards[0].name, idCards[1].name)
        assertEquals(exchanged, server.received().size)
    }
}
