/*
 * Tests the SDK's XZKJ USB path against a simulated XzkjReader made with a firmware version and a
 * serial. Each test attaches the reader, builds and inits the SDK through initUsbSdk, and keeps it
 * in the field for the @After stop. One test checks what init reads from the device. The other
 * presents an ID card, starts one read decoded by a local DecodeServer, and waits on Events for
 * the result.
 */
package com.vallerex.local.usb_xzkj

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
import org.robolectric.annotation.Config
import stubs.server.DecodeServer
import stubs.usb.Card
import stubs.usb.ShadowWorkerSleep
import stubs.usb.XzkjReader

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkerSleep::class])
class ReadCardUsbXZKJTest {
    private val reader = XzkjReader("XZKJ-V2.1", "1A2B3C4D5E6F")
    private var sdk: ReadCardOutMethod? = null

    @After
    fun stop() = stopReading(sdk)

    @Test
    fun initReadsFirmwareVersionAndSerial() {
        reader.attach()
        val (sdk, code) = initUsbSdk(ReadCardType.USB_XZKJ)
        // Kept before the asserts, so a failing assert still leaves the SDK for stopReading to
        // end. If init throws first, the field stays null and stopReading does nothing.
        this.sdk = sdk
        assertEquals(StatusCode.ININ_OK.code, code)
        assertTrue(sdk.getNSdk() is ReadCardUsbXZKJ)
        assertEquals("XZKJ-V2.1", sdk.readFirmwareVersion())
        // The device id must start with the builder's app id, then the reader's serial, each
        // followed by &. Whatever comes after the last & is not checked.
        assertTrue(sdk.readCardDeviceid(), sdk.readCardDeviceid().startsWith("app1&1A2B3C4D5E6F&"))
    }

    @Test
    fun readsIdCardThroughDecodeServer() = DecodeServer.start().use { server ->
        reader.attach()
        val (sdk, code) = initUsbSdk(ReadCardType.USB_XZKJ, server = server)
        this.sdk = sdk
        assertEquals(StatusCode.ININ_OK.code, code)
        val events = Events()
        reader.present(Card.idCard(ReadCardUsbTest.HOLDER))
        sdk.readCardOnceStart(events)
        events.await("ID card") { events.idCards.isNotEmpty() }
        assertEquals("110101199001011234", events.idCards[0].id)
        assertEquals(1, reader.beeps())
    }
}
