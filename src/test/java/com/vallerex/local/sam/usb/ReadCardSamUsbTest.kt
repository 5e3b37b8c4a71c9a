/*
 * Checks the SAM USB reader against a simulated SamReader. initReader attaches the device and runs
 * the shared initUsbSdk helper, each test reads an ID card presented to the reader, and
 * stopReading runs after every test. The last test stops reading and starts it again on the same
 * SDK to check that a second read still succeeds.
 */
package com.vallerex.local.sam.usb

import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.local.usb.Events
import com.vallerex.local.usb.ReadCardUsbTest
import com.vallerex.local.usb.initUsbSdk
import com.vallerex.local.usb.stopReading
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.usb.Card
import stubs.usb.SamReader
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class ReadCardSamUsbTest {
    /**
     * A fresh simulated reader for each test, which must be attached before init.
     */
    private val reader = SamReader()
    private var sdk: ReadCardOutMethod? = null

    @After
    fun stop() = stopReading(sdk)

    /** Attaches the reader and inits the SDK on it, which must report ININ_OK. */
    private fun initReader(): ReadCardOutMethod {
        reader.attach()
        val (sdk, code) = initUsbSdk(ReadCardType.SAM_USB)
        // Stored so that the @After hook can stop reading even if the assertion below fails.
        this.sdk = sdk
        assertEquals(StatusCode.ININ_OK.code, code)
        return sdk
    }

    @Test
    fun initOpensTheReader() {
        assertTrue(initReader().getNSdk() is ReadCardSamUsb)
    }

    @Test
    fun readsIdCardLocally() {
        val sdk = initReader()
        val events = Events()
        reader.present(Card.idCard(ReadCardUsbTest.HOLDER))
        sdk.readCardStart(events)
        events.await("ID card") { events.idCards.isNotEmpty() }
        with(events.idCards[0]) {
            // The fields must match ReadCardUsbTest.HOLDER, with sex and nation given as text
            // instead of the holder's codes 1 and 01.
            assertEquals(listOf("张三", "男", "汉", "19900101", "110101199001011234", "北京市东城区公安分局", "20400101"),
                listOf(name, sex, nation, birthday, id, issue, endDate))
            assertTrue(bitmap != null)
        }
    }

    @Test
    fun readsAgainAfterStopAndStart() {
        val sdk = initReader()
        // init's poll round ends first, so the stop cuts no exchange short and leaves no reply behind
        (ReadCardSamUsb::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(sdk.getNSdk()) as ExecutorService).submit {}.get()
        stopReading(sdk)
        val events = Events()
        reader.present(Card.idCard(ReadCardUsbTest.HOLDER))
        // The same SDK object starts again after the stop, and the card is already presented when
        // it does.
        sdk.readCardStart(events)
        events.await("ID card after a stop") { events.idCards.isNotEmpty() }
    }
}
