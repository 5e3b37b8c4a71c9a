package com.vallerex.local.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.content.pm.PackageManager
import android.os.Looper.getMainLooper
import androidx.recyclerview.widget.RecyclerView
import com.vallerex.R
import com.vallerex.activity.BleDevicesActivity
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.BleDeviceType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ReadCardParent
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.DeviceIdUtil
import com.vallerex.utils.HHTipUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadow.api.Shadow
import stubs.ble.BleReader
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * Ble2Manager's GATT UUIDs and scan-record filters are blank (hidden). contains("") matches every
 * scan record, so the first reader seen is taken as a CSHT_BLE_02 and connected at once, and its
 * service lookup UUID.fromString("") throws: the link is up but no characteristic is ever set.
 */
@RunWith(RobolectricTestRunner::class)
class ReadCardBle2Test {
    private val app = RuntimeEnvironment.getApplication()
    private val reader = BleReader("CSHT-BLE-02", "C0:11:22:33:44:55")
    private val inits = mutableListOf<Pair<Int, String>>()
    private val initListener = object : InitListener {
        override fun onResponse(code: Int, msg: String) { inits += code to msg }
    }
    private val states = mutableListOf<Pair<Int, String>>()
    private val readListener = object : ReadCardListener {
        override fun onReadCardState(cardType: Int, text: String) { states += cardType to text }
        override fun onReadIDCardSuccess(result: IdCardData?) {}
        override fun onReadICCardSuccess(cardNumber: String?, cardType: Int) {}
    }

    private fun sdk(): ReadCardOutMethod = ReadCardManager.builder(app).buildCreate()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(DeviceIdUtil.CostomContentProvider::class.java) // as at process start
        ReadCardManager.contextWeakReference = WeakReference(null)
        Ble2Manager.init.stopScanDevice() // Ble2Manager is a singleton: drop an earlier test's scan and link
        Ble2Manager.init.disconnect()
        Ble2Manager.mBleDeviceType = BleDeviceType.CSHT_BLE_02
        Constant.READCARD_TYPE = ReadCardType.BLE
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /** Init scans; the reader advertises and is connected. */
    private fun connect() {
        sdk().readCardInit(initListener)
        reader.advertise(app)
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun initScansAndConnectsButStopsAtTheBlankServiceUuid() {
        connect()
        assertTrue(sdk().getNSdk() is ReadCardBle2)
        assertEquals(StatusCode.ININ_ING.code to "正在扫描蓝牙设备", inits[0])
        assertTrue(inits[1].second.contains("CSHT-BLE-02")) // found: name + rssi
        assertTrue(Ble2Manager.init.isConnect())
        assertEquals(reader.address, SpManager.bluetoothAddress)
        assertEquals(StatusCode.ININ_ING.code to "517", inits[2]) // MTU, then service discovery
        assertEquals("Invalid UUID string: ", reader.callbackError!!.message)
        assertEquals(3, inits.size) // neither ININ_OK nor ININ_FAILE: the scan timeout was cancelled
    }

    @Test
    fun initFailsWhenNoDeviceIsFound() {
        sdk().readCardInit(initListener)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(
            listOf(StatusCode.ININ_ING.code to "正在扫描蓝牙设备", StatusCode.ININ_FAILE.code to "没有找到蓝牙设备"),
            inits
        )
    }

    @Test
    fun deviceScreenScansAndConnectsInsteadOfListing() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        sdk().showBLEDevices(app)
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(BleDevicesActivity::class.java, intent).setup().get()
        assertEquals("正在扫描...", HHTipUtils.getInstance().progressMessage.text.toString())
        reader.advertise(app)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
        // The advertisement starts a connection and cancels the 5 s list callback: no rows to click.
        assertTrue(Ble2Manager.init.isConnect())
        assertNull(activity.findViewById<RecyclerView>(R.id.recyclerView).adapter)
        assertTrue(HHTipUtils.getInstance().progressDialogIsShowing())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun bleVoltageIsNotAskedOfThisReaderType() {
        connect()
        var voltage: String? = null
        sdk().getBLEVoltage { voltage = it }
        shadowOf(getMainLooper()).idle()
        assertNull(voltage) // only a DK309 answers, and the blank scan filter never picks one
        assertNull(writtenTo())
    }

    @Test
    fun singleReadFindsNoCardBecauseNoFrameIsWritten() {
        reader.uid = ByteArray(8) { it.toByte() }
        connect()
        sdk().readCardInit(initListener) // the link is up, so a second init reports OK
        assertEquals(StatusCode.ININ_OK.code, inits.last().first)
        sdk().readCardOnceStart(readListener)
        val task = (sdk().getNSdk() as ReadCardParent).autoReadTask!!
        while (!task.isDone) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300)) // readDataSync waits on the clock
            Thread.sleep(20)
        }
        shadowOf(getMainLooper()).idle()
        assertEquals(
            listOf(StatusCode.READCARD_READING.code, StatusCode.FIND_CARD_START.code,
                StatusCode.FIND_CARD_FAIL.code, StatusCode.READCARD_FAILE.code),
            states.map { it.first }
        )
        assertNull(writtenTo()) // sendData had no characteristic: the card UID was never asked for
    }

    @Test
    fun dk309ReplyIsCompleteWithItsLastFrame() {
        connect()
        Ble2Manager.mBleDeviceType = BleDeviceType.DK309
        val gatt = shadowOf(reader.device).bluetoothGatts.last()
        val notified = BluetoothGattCharacteristic(BleReader.CHARACTERISTIC, 0, 0)
        val aa = 0xAA.toByte()
        val ok = 0x90.toByte()
        for (frame in listOf(byteArrayOf(aa, 0, 0x70, ok, 0, 1, 2), byteArrayOf(aa, 0, 0x71, ok, 0, 3))) {
            notified.value = frame // a part (70), then the last part (71)
            Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback.onCharacteristicChanged(gatt, notified)
        }
        assertArrayEquals(byteArrayOf(1, 2, 3), Ble2Manager.init.readDataSync(0)) // one look at the queue
    }

    @Test
    fun dk309SingleReadAsksForTheCard() {
        connect()
        sdk().readCardInit(initListener) // the link is up, so a second init reports OK
        Ble2Manager.mBleDeviceType = BleDeviceType.DK309
        sdk().readCardOnceStart(readListener)
        val task = (sdk().getNSdk() as ReadCardParent).autoReadTask
        while (task != null && !task.isDone) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300)) // readDataSync waits on the clock
            Thread.sleep(20)
        }
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(StatusCode.READCARD_READING.code, StatusCode.FIND_CARD_FAIL.code), states.map { it.first })
        assertTrue(sdk().getNSdk()!!.isStopReadCard()) // no card: the single read is over
    }

    @Test
    fun singleReadWhileDisconnectedFailsAndTheNextStartIsTaken() {
        connect()
        sdk().readCardInit(initListener)
        Ble2Manager.init.disconnect()
        sdk().readCardOnceStart(readListener)
        sdk().readCardOnceStart(readListener)
        shadowOf(getMainLooper()).idle()
        assertEquals(2, states.count { it.first == StatusCode.READCARD_FAILE.code })
    }

    @Test
    fun destroyEndsContinuousReading() {
        connect()
        sdk().readCardInit(initListener)
        sdk().readCardStart(readListener)
        while (states.none { it.first == StatusCode.FIND_CARD_START.code }) { // the polling task runs
            Thread.sleep(10)
            shadowOf(getMainLooper()).idle()
        }
        val ble = sdk().getNSdk() as ReadCardBle2
        ble.readCardDestory()
        Thread.sleep(500)
        assertTrue(ble.autoReadTask!!.isDone) // and no new search was started
    }

    @Test
    fun aNewConnectionClosesTheClientStillPending() {
        reader.advertise(app) // no scan runs: this only makes the device
        Ble2Manager.init.connectGatt(reader.device, app, true, true) { _, _ -> }
        Ble2Manager.init.connectGatt(reader.device, app, true, true) { _, _ -> }
        assertTrue(Shadow.extract<ShadowBluetoothGatt>(shadowOf(reader.device).bluetoothGatts.first()).isClosed)
    }

    private fun writtenTo(): ByteArray? =
        Shadow.extract<ShadowBluetoothGatt>(shadowOf(reader.device).bluetoothGatts.last()).latestWrittenBytes
}
