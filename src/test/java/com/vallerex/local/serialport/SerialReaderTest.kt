/*
 * Tests the two serial-port readers over a pseudo-terminal link, with simulated devices on the
 * device end. Each test builds an SDK with sdk(), passing a serial path and a baud rate, runs
 * readCardInit, and waits with await() until InitListener has answered. Card reads then arrive
 * through the listener and land in the thread-safe lists. Some init and refusal paths answer
 * synchronously, and the tests check those by asserting without waiting. tearDown stops reading
 * through a freshly built manager and closes this instance's link.
 */
package com.vallerex.local.serialport

import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.BytesUtils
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
import org.robolectric.annotation.Config
import com.vallerex.net.SocketManager
import stubs.serial.SamSerialModule
import stubs.serial.SerialCardReader
import stubs.serial.SerialLink
import stubs.usb.ShadowWorkerSleep
import stubs.server.DecodeServer
import stubs.server.IdCardHolder
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The serial readers (ReadCardSerialPort, ReadCardSamSerialport) on a pseudo-terminal link. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkerSleep::class])
class SerialReaderTest {
    /**
     * Each test instance opens its own link; link.sdkPath is the path handed to the SDK, while the
     * simulated devices are built on the link itself.
     */
    private val link = SerialLink()
    private val inits = CopyOnWriteArrayList<Int>()
    private val states = CopyOnWriteArrayList<Pair<Int, String?>>()
    private val idCards = CopyOnWriteArrayList<IdCardData>()
    private val icCards = CopyOnWriteArrayList<Pair<String?, Int>>()
    private val initListener = object : InitListener {
        override fun onResponse(code: Int, msg: String) { inits += code }
    }
    private val listener = object : ReadCardListener {
        override fun onReadCardState(cardType: Int, text: String?) { states += cardType to text }
        override fun onReadIDCardSuccess(result: IdCardData) { idCards += result }
        override fun onReadICCardSuccess(cardNumber: String?, cardType: Int) { icCards += cardNumber to cardType }
    }

    /**
     * Clears the static context reference before building. port defaults to 0, and only the first
     * test passes the port of a running server.
     */
    private fun sdk(type: ReadCardType, path: String = link.sdkPath, port: Int = 0): ReadCardOutMethod {
        ReadCardManager.contextWeakReference = WeakReference(null)
        return ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildReadCardType(type).buildAppId("serial-app")
            .buildIpAndPort("127.0.0.1", port).buildSerialPort(path, 115200).buildEnableCardScanType().buildCreate()
    }

    /**
     * Each round advances the main looper's clock by 50 ms and sleeps 10 ms of real time; after 8
     * s the test fails with the states seen so far.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("timed out waiting for $what; states $states", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    init {
        // What the process start does on a device: the provider sets DeviceIdUtil's context and loader.
        Robolectric.setupContentProvider(DeviceIdUtil.CostomContentProvider::class.java)
    }

    private val holder = IdCardHolder("张三", "1", "01", "19900101", "北京市东城区景山前街4号", "110101199001011234", "北京市公安局东城分局", "20200101", "20400101")

    /**
     * The firmware bytes 1 and 2 are expected back as the version string 0102, and the hex
     * hardware number is expected in Constant.hardwareNumber after init.
     */
    private fun reader() = SerialCardReader(link, byteArrayOf(1, 2), BytesUtils.hexStringToBytes("A1B2C3D4E5F6"))

    @After
    fun tearDown() {
        // Stops whichever reader is running, through a newly built manager, before the link is
        // closed.
        ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildCreate().readCardStop()
        link.close()
    }

    @Test
    fun serialInitAndLoopingReadOfIdCardThenIcCard() {
        val reader = reader()
        val server = DecodeServer.start()
        // These two entries are dropped from SocketManager, as in the other server-backed tests,
        // before the SDK is built with the stub's port.
        SocketManager.removeIpAndPort("primary.server.example", 9999)
        SocketManager.removeIpAndPort("backup.server.example", 9999)
        val out = sdk(ReadCardType.SERIALPORT, port = server.port())
        out.readCardInit(initListener)
        await("init") { inits.isNotEmpty() }
        assertEquals(listOf(StatusCode.ININ_OK.code), inits)
        assertEquals("0102", out.readFirmwareVersion())
        assertEquals("A1B2C3D4E5F6", Constant.hardwareNumber)

        out.readCardStart(listener)
        // The first argument is expected back as uuid, and the 32 bytes valued 1 to 32 are
        // expected back as dn in hex.
        reader.presentIdCard(BytesUtils.hexStringToBytes("0011223344556677"), ByteArray(32) { (it + 1).toByte() }, holder)
        await("ID card") { idCards.isNotEmpty() }
        with(idCards[0]) {
            assertEquals(listOf(holder.name, "男", "汉", holder.id, holder.address), listOf(name, sex, nation, id, address))
            assertEquals("0011223344556677", uuid)
            // For example, the bytes 0x01 to 0x20 become a 64-character hex string that starts
            // with 0102.
            assertEquals(BytesUtils.bytesToHexString(ByteArray(32) { (it + 1).toByte() }), dn)
            assertTrue(bitmap != null)
        }
        reader.presentIcCard(BytesUtils.hexStringToBytes("04A1B2C3"))
        await("IC card") { icCards.any { it.first == "04A1B2C3" } }
        assertEquals(StatusCode.CARD_IC.code, icCards.last().second)
        server.close()
    }

    @Test
    fun readCardInitOnDeviceFileThenSingleReadIsRefused() {
        reader()
        val out = sdk(ReadCardType.SERIALPORT, "")
        // The device file here comes from readCardInit's File argument, at 9600 baud, and
        // Constant.deviceFilePath must then hold its absolute path.
        out.readCardInit(File(link.sdkPath), 9600, initListener)
        await("init") { inits.isNotEmpty() }
        assertEquals(listOf(StatusCode.ININ_OK.code), inits)
        assertEquals(File(link.sdkPath).absolutePath, Constant.deviceFilePath)

        out.readCardOnceStart(listener)
        // The serial reader refuses a single read at once: this is the only state, and it is
        // recorded without any waiting.
        assertEquals(StatusCode.READCARD_FAILE.code to "当前读卡类型不支持单次读卡", states.single())
    }

    @Test
    fun missingDeviceFileFailsInitAtOnce() {
        val out = sdk(ReadCardType.SERIALPORT, link.sdkPath + "-gone")
        out.readCardInit(initListener)
        sdk(ReadCardType.SAM_SERIALPORT).readCardInit(File(link.sdkPath + "-gone"), 115200, initListener)
        // Both failures are in the list right after the calls, so init on a missing file answers
        // synchronously for both reader types.
        assertEquals(listOf(StatusCode.ININ_FAILE.code, StatusCode.ININ_FAILE.code), inits)
    }

    @Test
    fun failedReInitOnMissingDeviceFileRefusesReading() {
        reader()
        sdk(ReadCardType.SERIALPORT).readCardInit(initListener)
        await("init") { inits.isNotEmpty() }
        val out = sdk(ReadCardType.SERIALPORT, link.sdkPath + "-gone")
        // A re-init on a missing path fails, and the readCardStart that follows reports
        // READCARD_FAILE with the ININ_FAILE message instead of starting.
        out.readCardInit(initListener)
        out.readCardStart(listener)
        assertEquals(listOf(StatusCode.ININ_OK.code, StatusCode.ININ_FAILE.code), inits)
        assertEquals(StatusCode.READCARD_FAILE.code to StatusCode.ININ_FAILE.msg, states.single())
    }

    @Test
    fun deviceThatStopsAnsweringStopsReading() {
        reader()
        val out = sdk(ReadCardType.SERIALPORT)
        out.readCardInit(initListener)
        await("init") { inits.isNotEmpty() }
        out.readCardStart(listener)
        // Waits until the reader is searching for cards before cutting the link.
        await("card search") { states.any { it.first == StatusCode.FIND_CARD_START.code } }
        link.close()
        // The reader's ready flag turning true is taken as the sign that the loop has stopped, and
        // Constant.OPEN_SERIALPORT must be false by then.
        await("reading stopped") { out.getNSdk()!!.let { it is ReadCardSerialPort && it.ready } }
        assertEquals(false, Constant.OPEN_SERIALPORT)
    }

    @Test
    fun samSerialInitAndIdCardThenIcCardRead() {
        // The SAM module simulation takes the place of SerialCardReader on the same link, and no
        // DecodeServer is started in this test.
        val module = SamSerialModule(link)
        val out = sdk(ReadCardType.SAM_SERIALPORT)
        out.readCardInit(initListener)
        await("init") { inits.isNotEmpty() }
        assertEquals(listOf(StatusCode.ININ_OK.code), inits)
        out.readCardStart(listener)
        module.presentIdCard(holder)
        await("ID card") { idCards.isNotEmpty() }
        with(idCards[0]) {
            // holder.end is expected back as endDate.
            assertEquals(listOf(holder.name, "男", "汉", holder.id, holder.end), listOf(name, sex, nation, id, endDate))
            assertTrue(bitmap != null)
        }
        module.presentIcCard(BytesUtils.hexStringToBytes("11223344"))
        await("IC card") { icCards.isNotEmpty() }
        // The IC number is the presented bytes in hex: 11 22 33 44 becomes 11223344.
        assertEquals("11223344" to StatusCode.CARD_IC.code, icCards[0])
    }
}
