package com.vallerex.local.usb

import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ReadCardParent
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.DeviceIdUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.usb.Card
import stubs.usb.HidReader
import stubs.usb.ShadowWorkerSleep
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Records what the SDK reports. */
class Events : ReadCardListener {
    val states = CopyOnWriteArrayList<Pair<Int, String?>>()
    val icCards = CopyOnWriteArrayList<Pair<String?, Int>>()
    val idCards = CopyOnWriteArrayList<IdCardData>()
    override fun onReadCardState(cardType: Int, text: String?) { states += cardType to text }
    override fun onReadIDCardSuccess(result: IdCardData) { idCards += result }
    override fun onReadICCardSuccess(cardNumber: String?, cardType: Int) { icCards += cardNumber to cardType }

    /** Runs the main looper until the condition holds (at most 8 s). */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("no $what; states: $states")
            Thread.sleep(2)
        }
    }
}

/** Builds the SDK for a reader type on a fresh application and runs readCardInit; returns the init code. */
fun initUsbSdk(type: ReadCardType, vararg scan: EnableCardScanType): Pair<ReadCardOutMethod, Int?> {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(DeviceIdUtil.CostomContentProvider::class.java) // as at app start
    ReadCardManager.contextWeakReference = WeakReference(null)
    Constant.OPEN_USB = false
    runCatching { BoardCastUtils.unRegistUsb(app) } // the receiver flag outlives the previous test's application
    val codes = LinkedBlockingQueue<Int>()
    val sdk = ReadCardManager.builder(app).buildAppId("app1").buildReadCardType(type).buildOpenSound(true)
        .buildEnableCardScanType(*scan).buildCreate()
    sdk.readCardInit(object : InitListener {
        override fun onResponse(code: Int, msg: String) { codes += code }
    })
    return sdk to codes.poll(5, TimeUnit.SECONDS)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkerSleep::class])
class ReadCardUsbTest {
    private val reader = HidReader("0A0B0C0D0E0F", 0x0123)
    private val events = Events()
    private var sdk: ReadCardOutMethod? = null

    private fun init(type: ReadCardType = ReadCardType.USB, vararg scan: EnableCardScanType): ReadCardOutMethod {
        val (s, code) = initUsbSdk(type, *scan)
        assertEquals(StatusCode.ININ_OK.code, code)
        sdk = s
        return s
    }

    @After
    fun stop() { sdk?.readCardStop() }

    @Test
    fun initReadsFirmwareVersionAndSerial() {
        reader.attach()
        val sdk = init()
        assertEquals("0123", sdk.readFirmwareVersion())
        assertTrue(sdk.readCardDeviceid(), sdk.readCardDeviceid().startsWith("app1&0A0B0C0D0E0F&"))
        assertTrue(sdk.getNSdk() is ReadCardUsb)
    }

    @Test
    fun loopingReadProbesLctSocialThenM1() {
        reader.attach()
        val sdk = init(ReadCardType.USB, EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_SB, EnableCardScanType.CARD_M1)
        sdk.readCardStart(events)
        reader.present(Card.m1("A1B2C3D4", "11223344556677889900112233445566"))
        events.await("M1 card") { events.icCards.isNotEmpty() }
        assertEquals("010104A1B2C3D4,1122334455667788" to StatusCode.CARD_M1.code, events.icCards[0])
        assertEquals(1, reader.beeps())
    }

    @Test
    fun singleReadOfSocialSecurityCard() {
        reader.attach()
        val sdk = init(ReadCardType.USB, EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_SB)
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
        assertEquals(StatusCode.USB_NOREADCARD_CODE.code, initUsbSdk(ReadCardType.USB).second)
    }

    @Test
    fun detachedReaderFailsTheRead() {
        reader.attach()
        init().readCardStart(events)
        reader.detach()
        events.await("USB failure") { events.states.any { it.first == StatusCode.READCARD_FAILE.code && it.second!!.endsWith("${StatusCode.USB_NOINTERFACE_CODE.code}") } }
    }

    @Test
    fun timedResetResetsTheReader() {
        reader.attach()
        val sdk = init()
        // The timer is started once per process; it died with an earlier test's looper.
        ReadCardManager::class.java.getDeclaredField("timeCountRunning").apply { isAccessible = true }.setBoolean(sdk, false)
        sdk.readCardStart(events)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601))
        assertTrue(reader.received().any { it[0] == 0x66.toByte() })
    }

    @Test
    fun readCardStopEndsTheLoopSoANewReadStarts() {
        reader.attach()
        val sdk = init()
        sdk.readCardStart(Events())
        sdk.readCardStop()
        (sdk.getNSdk() as ReadCardParent).executor.submit {}.get() // the stopped loop's last task has ended
        sdk.readCardStart(events)
        reader.present(Card.ic("D4C3B2A1"))
        events.await("IC card") { events.icCards.isNotEmpty() }
        assertEquals("D4C3B2A1" to StatusCode.CARD_IC.code, events.icCards[0])
    }
}
