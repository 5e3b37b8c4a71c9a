/*
 * Exercises the plain USB reader types against a simulated HID device, using the shared initUsbSdk
 * and stopReading helpers. Tests attach the reader, init the SDK as USB or USB_TC with chosen card
 * scan types, present cards, and wait on Events for the listener's results. stopReading runs after
 * each test. ReadCardSamUsbTest also uses HOLDER. Two tests use reflection on SDK state, one to
 * reset the timer flag and one relies on the executor, to make timing predictable.
 */
package com.vallerex.local.usb

import android.os.Looper
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.local.ReadCardParent
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.server.DecodeServer
import stubs.server.IdCardHolder
import stubs.usb.Card
import stubs.usb.HidReader
import stubs.usb.ShadowWorkerSleep
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkerSleep::class])
class ReadCardUsbTest {
    companion object {
        val HOLDER = IdCardHolder("张三", "1", "01", "19900101", "北京市东城区示例路1号", "110101199001011234", "北京市东城区公安分局", "20200101", "20400101")
    }
    /**
     * The simulated device's serial number and firmware value; init reads both back, and 0x0123 is
     * expected as the string 0123.
     */
    private val reader = HidReader("0A0B0C0D0E0F", 0x0123)
    private val events = Events()
    private var sdk: ReadCardOutMethod? = null

    /**
     * scan follows a parameter with a default, so callers that pass scan types must also name the
     * type explicitly.
     */
    private fun init(type: ReadCardType = ReadCardType.USB, vararg scan: EnableCardScanType): ReadCardOutMethod {
        val (sdk, code) = initUsbSdk(type, *scan)
        assertEquals(StatusCode.ININ_OK.code, code)
        this.sdk = sdk
        return sdk
    }

    @After
    fun stop() = stopReading(sdk)

    @Test
    fun initReadsFirmwareVersionAndSerial() {
        reader.attach()
        val sdk = init()
        assertEquals("0123", sdk.readFirmwareVersion())
        // The device id must begin with app1, then the reader's serial, separated by &; on failure
        // the message shows the whole id.
        assertTrue(sdk.readCardDeviceid(), sdk.readCardDeviceid().startsWith("app1&0A0B0C0D0E0F&"))
        assertTrue(sdk.getNSdk() is ReadCardUsb)
    }

    @Test
    fun loopingReadProbesLctSocialThenM1() {
        reader.attach()
        // LCT and social security are enabled along with M1, and the M1 card must still be found
        // by the loop.
        val sdk = init(ReadCardType.USB, EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_SB, EnableCardScanType.CARD_M1)
        sdk.readCardStart(events)
        reader.present(Card.m1("A1B2C3D4", "11223344556677889900112233445566"))
        events.await("M1 card") { events.icCards.isNotEmpty() }
        // The expected number is a fixed prefix and the UID A1B2C3D4, then, after the comma, the
        // first 16 hex digits of the card data.
        assertEquals("010104A1B2C3D4,1122334455667788" to StatusCode.CARD_M1.code, events.icCards[0])
        // One beep for the one card read.
        assertEquals(1, reader.beeps())
    }

    @Test
    fun loopingReadOfIdCardThroughDecodeServer() = DecodeServer.start().use { server ->
        reader.attach()
        val (sdk, code) = initUsbSdk(ReadCardType.USB, server = server)
        assertEquals(StatusCode.ININ_OK.code, code)
        this.sdk = sdk
        sdk.readCardStart(events)
        val card = Card.idCard(HOLDER)
        reader.present(card)
        events.await("ID card") { events.idCards.isNotEmpty() }
        with(events.idCards[0]) {
            assertEquals(listOf("张三", "男", "汉", "110101199001011234", "北京市东城区示例路1号"), listOf(name, sex, nation, id, address))
            // dn is expected as 64 hex characters.
            assertEquals(64, dn.length)
            assertTrue(bitmap != null)
        }
        // The expected request order for a single ID card read through the server.
        assertEquals(listOf("login", "dn2", "BBB2", "BB11", "BB12", "BB13", "BB21_2"), server.received().take(7))
    }

    @Test
    fun singleReadOfSocialSecurityCard() {
        reader.attach()
        val sdk = init(ReadCardType.USB, EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_SB)
        // The card is presented before the single read starts.
        reader.present(Card.socialSecurity("0C0D0E0F", "41313233343536373839000102"))
        sdk.readCardOnceStart(events)
        events.await("social security card") { events.icCards.isNotEmpty() }
        assertEquals("41313233343536373839000102" to StatusCode.CARD_SB.code, events.icCards[0])
    }

    @Test
    fun passThroughReaderReadsLctCard() {
        reader.attach()
        val sdk = init(ReadCardType.USB_TC)
        reader.present(Card.lct("04A1B2C3", "3100660400001234"))
        sdk.readCardOnceStart(events)
        events.await("LCT card") { events.icCards.isNotEmpty() }
        assertEquals("3100660400001234" to StatusCode.CARD_LCT_STUDENT.code, events.icCards[0])
    }

    @Test
    fun initFailsWithoutReader() {
        // There is no attach here, so init must report that no reader is present.
        assertEquals(StatusCode.USB_NOREADCARD_CODE.code, initUsbSdk(ReadCardType.USB).second)
    }

    @Test
    fun detachedReaderFailsTheRead() {
        reader.attach()
        init().readCardStart(events)
        reader.detach()
        // The failure text must end with the USB_NOINTERFACE_CODE number.
        events.await("USB failure") { events.states.any { it.first == StatusCode.READCARD_FAILE.code && it.second!!.endsWith("${StatusCode.USB_NOINTERFACE_CODE.code}") } }
    }

    @Test
    fun timedResetResetsTheReader() {
        reader.attach()
        val sdk = init()
        // The timer is started once per process; it died with an earlier test's looper.
        ReadCardManager::class.java.getDeclaredField("timeCountRunning").apply { isAccessible = true }.setBoolean(sdk, false)
        sdk.readCardStart(events)
        // Advances the main looper's clock by 601 seconds, after which the device must have
        // received a frame whose first byte is 0x66.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601))
        assertTrue(reader.received().any { it[0] == 0x66.toByte() })
    }

    @Test
    fun readCardStopEndsTheLoopSoANewReadStarts() {
        reader.attach()
        val sdk = init()
        // The first start uses a throwaway Events, so only results from the second start reach
        // events.
        sdk.readCardStart(Events())
        sdk.readCardStop()
        (sdk.getNSdk() as ReadCardParent).executor.submit {}.get() // the stopped loop's last task has ended
        sdk.readCardStart(events)
        reader.present(Card.ic("D4C3B2A1"))
        events.await("IC card") { events.icCards.isNotEmpty() }
        assertEquals("D4C3B2A1" to StatusCode.CARD_IC.code, events.icCards[0])
    }
}
