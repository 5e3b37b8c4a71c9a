/*
 * Drives a Bluetooth LE card-reader link: it scans for a reader, works out from the advertisement
 * whether it is a DK309 or a CSHT_BLE_02, connects over GATT, enables notifications and exchanges
 * command and response bytes. Connecting runs as a chain of callbacks: connection state, then an
 * MTU request where supported, then service discovery, then notification setup, and finally the
 * caller's result callback. Notifications are decoded per device type into a shared receive queue.
 * sendData empties that queue and writes a command, and readDataSync then polls the queue under
 * the same lock until a complete reply ends in 90 00. A main-thread handler reruns a reconnect to
 * the last saved address every 10 seconds after a disconnect.
 */
package com.vallerex.local.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.vallerex.bean.BLEDataBean
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.BleDeviceType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.BleFindCardListener
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import kotlin.LazyThreadSafetyMode
import kotlin.math.max

/**
 * Serves as the scan callback for startInitBleDeivce and startScanDevice, and also owns the single
 * GATT client whose callbacks fill the receive queue. The companion's mBleDeviceType decides how
 * frames are built and parsed.
 */
@Suppress("UNCHECKED_CAST")
class Ble2Manager : BluetoothAdapter.LeScanCallback {
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Holds the one active GATT client, which connectGatt replaces and disconnect closes. The
     * callbacks go through this field rather than their own gatt argument.
     */
    private var gatt: BluetoothGatt? = null
    private var gattService: BluetoothGattService? = null

    //写数据
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    //读取数据
    private var readCharacteristic: BluetoothGattCharacteristic? = null

    //监听数据
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    /** 信号 */
    var remoteRssi: Int = 0
        private set

    /**
     * Stops startInitBleDeivce and scanAndConnect from starting a second scan, and is cleared by
     * each scan timeout and by stopScanDevice.
     */
    private var scanning: Boolean = false

    @Volatile
    private var connected: Boolean = false
    private var initListener: InitListener? = null
    private var bleFindCardListener: BleFindCardListener? = null

    /**
     * Every Runnable posted here runs on the main thread. Message 1001 re-arms itself before it
     * tries a reconnect, so once scheduleReconnect has run, an attempt follows every 10 seconds
     * until stopScanDevice clears the queue.
     */
    private val handler: Handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 1001) {
            scheduleReconnect()
            reconnectLastDevice()
        }
        true
    }
    private val serviceUuid = ""
    private val writeUuid = ""
    private val readUuid = ""
    private val notifyUuid = ""
    private val descriptorUuid = ""

    /**
     * Holds the application context weakly. If it has been collected, the scan-triggered connect
     * and the reconnect do nothing.
     */
    private var contextRef: WeakReference<Context> = WeakReference(null)

    /**
     * Builds the two-byte big-endian length field from hex text. For example, 5 gives "5", padded
     * to "0005" and then bytes 00 05, while 300 gives "12c", padded to "012c" and then bytes 01
     * 2C. The result is two bytes only for lengths up to 0xFFFF.
     */
    private fun encodeLength(payloadLen: Int): ByteArray {
        val hex = payloadLen.toString(16)
        return if (payloadLen < 256) {
            BytesUtils.hexStringToBytes("00" + if (hex.length < 2) "0$hex" else hex)
        } else {
            BytesUtils.hexStringToBytes(if (hex.length < 4) "0$hex" else hex)
        }
    }

    /** 对数据逐字节做异或，得到一个字节的校验值 */
    private fun xorChecksum(dataNoSTX: ByteArray): Byte {
        // An empty array gives 0. Otherwise the first byte seeds the XOR, so 01 02 04 gives 07.
        if (dataNoSTX.isEmpty()) return 0
        var check = dataNoSTX[0]
        for (i in 1 until dataNoSTX.size) {
            check = (check.toInt() xor dataNoSTX[i].toInt()).toByte()
        }
        return check
    }

    /** 以 63 10 结尾 */
    private fun ByteArray.endsWithReadCardFlag(): Boolean {
        return size >= 2 && this[size - 2] == 0x63.toByte() && this[size - 1] == 0x10.toByte()
    }

    /** 以 90 00 结尾 */
    private fun ByteArray.endsWithOkFlag(): Boolean {
        return size >= 2 && this[size - 2] == 0x90.toByte() && this[size - 1] == 0x00.toByte()
    }

    /** 封装帧：A5 5A + 长度(2) + CMD + DATA + 异或校验 + 05 */
    private fun buildFrame(cmd: ByteArray, data: ByteArray = byteArrayOf()): ByteArray {
        // With cmd 10 20 and no data, the frame is A5 5A 00 02 10 20 30 05, where 30 = 10 XOR 20.
        // The checksum covers cmd and data but not the header or the length.
        val frame = byteArrayOf(0xA5.toByte(), 0x5A) + encodeLength(cmd.size + data.size) + cmd
        return (if (data.isNotEmpty()) frame + data else frame) +
                (if (data.isNotEmpty()) xorChecksum(cmd + data) else xorChecksum(cmd)) +
                0x05.toByte()
    }

    /** 解析 A5 5A 帧，状态为 00 00 且校验通过时返回数据体 */
    private fun unpackReadCardFrame(frame: ByteArray): ByteArray? {
        try {
            // The layout read here is: bytes 2..3 hold the length, bytes 4..5 the status, then the
            // body, then the checksum at size-2, then 05. A frame shorter than 8 bytes, or one
            // with the wrong markers, returns null without a log.
            if (frame.size >= 8 && frame[0] == 0xA5.toByte() && frame[1] == 0x5A.toByte() && frame.last() == 0x05.toByte()) {
                val status = frame.copyOfRange(4, 6)
                if (status[0] == 0.toByte() && status[1] == 0.toByte()) {
                    // The length field counts the two status bytes, so subtracting 2 gives the
                    // body size. For A5 5A 00 04 00 00 90 00 90 05, the length 4 gives a 2-byte
                    // body 90 00, whose XOR 90 matches frame[8].
                    val dataLen = BytesUtils.bytesToHexString(frame.copyOfRange(2, 4)).toInt(16) - 2
                    if (dataLen == 0) {
                        // When the frame carries only a status, a bare 90 00 is returned without
                        // checking the checksum, so that readDataSync sees it as a complete empty
                        // reply.
                        return byteArrayOf(0x90.toByte(), 0)
                    }
                    val data = frame.copyOfRange(6, dataLen + 6)
                    val check = frame[frame.size - 2]
                    // The checksum here covers only the body bytes, not the status.
                    if (xorChecksum(data) != check) {
                        LogUtils.e("readcard", "")
                        return null
                    }
                    return data
                }
                LogUtils.e("readcard", "" + BytesUtils.bytesToHexString(status))
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "" + e.message)
        }
        return null
    }

    /** 解析 DK309 的 AA 00 帧，返回 (指令, 数据体) */
    private fun parseDk309Frame(frame: ByteArray): Pair<Byte?, ByteArray?> {
        try {
            // Expects AA 00, then the command byte, then a two-byte status, then the body. For
            // example, AA 00 A3 90 00 01 02 gives (A3, 01 02). A status other than 90 00 or a bad
            // prefix gives (null, null), so callers drop the frame.
            if (frame.size >= 5 && frame[0] == 0xAA.toByte() && frame[1] == 0.toByte()) {
                val cmd = frame[2]
                if (frame[3] == 0x90.toByte() && frame[4] == 0.toByte()) {
                    if (frame.size - 5 == 0) {
                        return Pair(cmd, byteArrayOf(0x90.toByte(), 0))
                    }
                    return Pair(cmd, frame.copyOfRange(5, frame.size))
                }
                LogUtils.e("readcard", "" + BytesUtils.bytesToHexString(frame.copyOfRange(3, 5)))
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "" + e.message)
        }
        return Pair(null, null)
    }

    /**
     * Filled by onLeScan with named devices that have an address, and reported by startScanDevice
     * when its timer ends.
     */
    private val foundDevices = mutableListOf<BluetoothDevice>()
    public fun startInitBleDeivce(context: Context, initListener: InitListener) {
        this.initListener = initListener
        contextRef = WeakReference(context.applicationContext)
        // A second call during a scan only swaps the listener and context. The running scan keeps
        // its first listener for the timeout report.
        if (scanning) return

        bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        bluetoothAdapter?.let { adapter ->
            if (!adapter.isEnabled) {
                adapter.enable()
            }
            // 开始扫描
            scanning = true
            foundDevices.clear()
            // 扫描15秒后自动停止
            handler.postDelayed({
                scanning = false
                adapter.stopLeScan(this)
                // 扫描结束，处理结果
                if (!connected) {
                    initListener.onResponse(
                        StatusCode.ININ_FAILE.code,
                        "没有找到蓝牙设备"
                    )
                }
            }, 1000 * 15)
            initListener.onResponse(
                StatusCode.ININ_ING.code,
                "正在扫描蓝牙设备"
            )
            adapter.startLeScan(this)
        }
    }

    /**
     * Both startInitBleDeivce and startScanDevice deliver results here, so a recognised reader
     * triggers a connect during either scan.
     */
    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        if (device != null && scanRecord != null) {
            // 在这里处理你的设备找到的逻辑，例如过滤设备名称等
            val deviceName = device.name
            // Listing does not depend on recognition: every named device with an address is
            // reported once with its name and RSSI. contains() uses BluetoothDevice equality,
            // which compares addresses.
            if (!deviceName.isNullOrEmpty() && !device.address.isNullOrEmpty()) {
                if (!foundDevices.contains(device)) {
                    // 如果设备名称不为空且mac地址不为空，并且未添加到列表中，则添加到已找到的设备列表中
                    initListener?.onResponse(
                        StatusCode.ININ_ING.code,
                        "" + device.name + "" + rssi
                    )
                    foundDevices.add(device)
                }
            }
            // 根据广播数据判断设备类型
            val scanDataStr: String = BytesUtils.bytesToHexString(scanRecord)
            var isFind = false
            when {
                scanDataStr.uppercase(Locale.ROOT).contains("") -> {
                    // This cancels the 15-second timeout and also any pending reconnect message,
                    // because stopScanDevice clears the whole handler queue.
                    stopScanDevice()
                    foundDevices.clear()
                    mBleDeviceType = BleDeviceType.CSHT_BLE_02
                    isFind = true
                }
                scanDataStr.uppercase(Locale.ROOT).contains("") -> {
                    stopScanDevice()
                    foundDevices.clear()
                    mBleDeviceType = BleDeviceType.DK309
                    isFind = true
                }
            }
            if (isFind) {
                contextRef.get()?.let {
                    // The connection uses autoConnect true and no resumed reading. isConnected
                    // reflects the result of service discovery, or false after a disconnect.
                    connectGatt(device, it, true, false) { isConnected, msg ->
                        if (isConnected) {
                            Constant.hardwareNumber = device.address.trim()

                            // The SNH key is appid, hardware address and deviceId joined with "&",
                            // and it is kept both in Constant and in SpManager.
                            Constant.SNH =
                                "${SpManager.appid}&${Constant.hardwareNumber}&${SpManager.deviceId}"
                            SpManager.SNH = Constant.SNH
                            SpManager.hardwareNumber = Constant.hardwareNumber
                            initListener?.onResponse(
                                StatusCode.ININ_OK.code,
                                "蓝牙设备连接成功"
                            )
                            // The firmware query goes out 200 ms after notifications are set up.
                            // For DK309, its 0xA3 reply is stored in Constant.firmwareVersion by
                            // onCharacteristicChanged.
                            handler.postDelayed({
                                sendData(
                                    LocalCmdBLE.DK3090_CMD_FirmwareVersion, 0, 0
                                )
                            }, 200)
                        } else {
                            initListener?.onResponse(
                                StatusCode.ININ_FAILE.code,
                                msg
                            )
                        }

                    }
                }
            }
        }
    }

    /**
     * 读取返回（同步，带超时），返回“去掉尾部90 00后的数据体”。
     * 若只收到 90 00 响应，返回空数据体。
     */
    public fun readDataSync(
        time: Long = 1000,
        gapTime: Long = 30L
    ): ByteArray? {
        // Not being connected gives null at once, without polling.
        if (!connected) {
            LogUtils.d(tag, "")
            return null
        }
        val start = SystemClock.elapsedRealtime()
        var body: ByteArray? = null
        do {
            // Each turn sleeps before it checks, so even a reply that is already queued costs at
            // least one gap, and never less than 5 ms. With the defaults, about 33 checks fit into
            // one second.
            Thread.sleep(max(5L, gapTime))

            // 从缓冲队列里取一个“以90 00结尾”的帧（按接收先后顺序）
            // The notification callback fills the queue on another thread, under the same lock.
            synchronized(this) {
                // Only the oldest entry is examined. If it does not yet end in 90 00, the loop
                // keeps waiting and does not skip ahead to later entries.
                if (receivedData.isNotEmpty()) {
                    val head = receivedData.first()
                    val headBytes = head.dataByteArray.toByteArray()
                    // An entry counts as complete only when its bytes end in 90 00. The DK309 0x71
                    // handler and the CSHT_BLE_02 final fragment are what append that suffix.
                    if (headBytes.endsWithOkFlag()) {
                        // 命中一帧：移除队首，提取数据体
                        receivedData.removeAt(0)
                        body = if (headBytes.size == 2) {
                            // 仅90 00：空数据体
                            byteArrayOf()
                        } else {
                            // 去掉尾部90 00
                            headBytes.copyOfRange(0, headBytes.size - 2)
                        }
                        break
                    }
                }
            }
        } while ((SystemClock.elapsedRealtime() - start) < time)

        // This is null when the time ran out with no complete entry, and an empty array when the
        // reply was only 90 00.
        return body
    }

    /** 升级时读取回复：最多等待 time 毫秒，每 gapTime 毫秒查看一次 */
    public fun readDataWaitTime(time: Long, gapTime: Long): ByteArray? = readDataSync(time, gapTime)

    /** 控制读数据 */
    @Synchronized
    public fun resetData() {
        // Shares the object lock with readDataSync and the notification handler, so clearing never
        // interleaves with an append.
        receivedData.clear()
    }

    /**
     * Holds one BLEDataBean for each reply being assembled, with the oldest first. sendData and
     * each successful write callback empty it.
     */
    private val receivedData = mutableListOf<BLEDataBean>()
    public fun startScanDevice(context: Context, callBack: (deviceList: List<BluetoothDevice>) -> Unit) {
        contextRef = WeakReference(context.applicationContext)
        bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        bluetoothAdapter?.let { adapter ->
            if (!adapter.isEnabled) {
                adapter.enable()
            }
            // 开始扫描
            scanning = true
            foundDevices.clear()
            // 扫描5秒后自动停止
            handler.postDelayed({
                scanning = false
                adapter.stopLeScan(this)
                // 扫描结束，处理结果
                callBack(foundDevices)
            }, 1000 * 5)
            adapter.startLeScan(this)
        }
    }

    public fun stopScanDevice() {
        bluetoothAdapter?.let { adapter ->
            scanning = false
            // Passing null removes every pending Runnable and message, including scan timeouts,
            // the delayed firmware query and the 1001 reconnect message.
            handler.removeCallbacksAndMessages(null)
            adapter.stopLeScan(this)
        }
    }

    public fun isConnect(): Boolean {
        return connected
    }

    /**
     * Removing message 1001 first keeps at most one reconnect pending, and each call pushes the
     * next attempt 10 seconds out.
     */
    private fun scheduleReconnect() {
        handler.removeMessages(1001) // 清除旧的定时消息
        handler.sendEmptyMessageDelayed(1001, 10000) // 10秒后发送重连消息
    }

    private fun reconnectLastDevice() {
        val lastMac = SpManager.bluetoothAddress
        // This does nothing without a saved address or while already connected. It also stops
        // early when the read-card SDK reports that reading was stopped.
        if (lastMac.isNotEmpty() && !connected) {
            contextRef.get()?.let { context ->
                ReadCardManager.builder(context).buildCreate().getNSdk()?.let {
                    if (it.isStopReadCard()) return
                    LogUtils.d(tag, "" + lastMac)
                    // 这里调用你的重连方法
                    scanAndConnect(context, lastMac)
                }
            }
        }
    }

    public fun scanAndConnect(context: Context, targetMac: String) {
        contextRef = WeakReference(context.applicationContext)
        // An empty target or an ongoing scan makes this a no-op, although the context is still
        // updated.
        if (targetMac.isEmpty() || scanning) return
        bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        bluetoothAdapter?.let { adapter ->
            if (!adapter.isEnabled) {
                adapter.enable()
            }
            scanning = true
            // A dedicated callback is used so that this scan neither fills foundDevices nor runs
            // type detection. It relies on mBleDeviceType from the earlier scan.
            val scanCallback = object : BluetoothAdapter.LeScanCallback {
                override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
                    if (device != null) {
                        val deviceName = device.name
                        if (!deviceName.isNullOrEmpty()) {
                            // 判断是否是目标设备（通过MAC地址判断）
                            if (device.address.equals(targetMac)) {
                                scanning = false
                                adapter.stopLeScan(this)
                                // 找到目标设备后，连接
                                LogUtils.d(tag, "扫描到重连蓝牙：${device.name} ---> $targetMac")
                                // resumeReading is true here, so after discovery a CSHT_BLE_02
                                // reader gets the auto-scan close command and reading is reopened.
                                // The result itself is ignored.
                                connectGatt(device, context, true, true) { _, _ -> }
                            }
                        }
                    }
                }
            }
            // 扫描5秒后自动停止
            handler.postDelayed({
                // Stops the scan only if the target was not found. In that case no connect happens
                // until the next 1001 reconnect message.
                if (scanning) {
                    scanning = false
                    adapter.stopLeScan(scanCallback)
                }
            }, 1000 * 5)
            adapter.startLeScan(scanCallback)
        }
    }

    public fun dk309StartReadCard(bleFindCardListener: BleFindCardListener) {
        this.bleFindCardListener = bleFindCardListener
        // Found cards are reported later through the 0x63 branch of onCharacteristicChanged, to
        // the listener stored just above.
        sendData(LocalCmdBLE.DK3090_StartFindCard, 0, 0)
    }

    public fun connectGatt(device: BluetoothDevice, context: Context, autoConnect: Boolean, resumeReading: Boolean, callBack: (Boolean, String) -> Unit) {
        // The client that this one replaces (such as a pending auto-connect) is closed first.
        gatt?.close()
        // On API 23 and later the LE transport is requested explicitly. Each connect gets its own
        // callback object holding the device, the flags and the result callback.
        gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            device.connectGatt(context, autoConnect, MyBluetoothGattCallback(device, context, autoConnect, resumeReading, callBack), BluetoothDevice.TRANSPORT_LE)
        } else {
            device.connectGatt(context, autoConnect, MyBluetoothGattCallback(device, context, autoConnect, resumeReading, callBack))
        }
    }

    /**
     * Carries one connection's device, its autoConnect and resumeReading flags, and the result
     * callback that reports discovery success or failure.
     */
    public inner class MyBluetoothGattCallback constructor(
        val device: BluetoothDevice,
        val context: Context,
        val autoConnect: Boolean,
        val resumeReading: Boolean,
        val callBack: (Boolean, String) -> Unit
    ) : BluetoothGattCallback() {
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            val value = characteristic?.value
            // Locks the outer manager, which is the same monitor that readDataSync and resetData
            // use. Empty notifications are only logged.
            if (value != null && value.isNotEmpty()) synchronized(this@Ble2Manager) {
                val currentTimeMillis = SystemClock.elapsedRealtime()
                when {
                    mBleDeviceType.codeType == BleDeviceType.DK309.codeType -> {
                        val (cmd, dataBody) = parseDk309Frame(value)
                        when {
                            // A found-card event passes the first body byte as an int and the next
                            // four bytes as hex. This needs at least five body bytes.
                            cmd == 0x63.toByte() -> {
                                dataBody?.let {
                                    bleFindCardListener?.onFindCard(
                                        it[0].toInt(),
                                        BytesUtils.bytesToHexString(it.copyOfRange(1, 5))
                                    )
                                }
                            }
                            // For 0x70, the body is appended without 90 00, so the entry stays
                            // incomplete until a 0x71 arrives. The data always goes into the last
                            // entry, even when that entry already ends in 90 00.
                            cmd == 0x70.toByte() -> {
                                dataBody?.let {
                                    if (receivedData.isEmpty()) {
                                        val head = BLEDataBean(currentTimeMillis).also { bean ->
                                            receivedData.add(bean)
                                        }
                                        head.dataByteArray.write(it)
                                    } else {
                                        val head = receivedData.last()
                                        head.lastTime = currentTimeMillis
                                        head.dataByteArray.write(it)
                                    }
                                }
                            }
                            cmd == 0xA3.toByte() -> {
                                Constant.firmwareVersion = BytesUtils.bytesToHexString(dataBody)
                            }
                            // For 0x71, the body is appended followed by 90 00, which completes
                            // the entry for readDataSync. A body-less 0x71 arrives here as 90 00
                            // and so adds 90 00 90 00.
                            cmd == 0x71.toByte() -> {
                                dataBody?.let {
                                    if (receivedData.isEmpty()) {
                                        val head = BLEDataBean(currentTimeMillis).also { bean ->
                                            receivedData.add(bean)
                                        }
                                        head.dataByteArray.write(it)
                                        head.dataByteArray.write(byteArrayOf(0x90.toByte(), 0))
                                    } else {
                                        val head = receivedData.last()
                                        head.lastTime = currentTimeMillis
                                        head.dataByteArray.write(it)
                                        head.dataByteArray.write(byteArrayOf(0x90.toByte(), 0))
                                    }
                                }
                            }
                        }
                    }
                    mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_01.codeType -> {

                    }
                    // Frames that fail unpacking, or whose body ends in neither 63 10 nor 90 00,
                    // are dropped.
                    mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType -> {
                        val body = unpackReadCardFrame(value)
                        if (body != null) {
                            // A body ending in 63 10 is a partial reply. The flag is stripped and
                            // the bytes are added to the open entry, or a new entry is started
                            // when the last one is already complete. For example, AA BB 63 10 then
                            // CC 90 00 build AA BB CC 90 00, and readDataSync returns AA BB CC.
                            if (body.endsWithReadCardFlag()) {
                                // 同一条指令的最新数据
                                if (receivedData.isEmpty()) {
                                    val head = BLEDataBean(currentTimeMillis).also {
                                        receivedData.add(it)
                                    }
                                    head.dataByteArray.write(body, 0, body.size - 2)
                                } else {
                                    val head = receivedData.last()
                                    val hasFlag = head.dataByteArray.toByteArray().endsWithOkFlag()
                                    if (hasFlag) {
                                        val head2 = BLEDataBean(currentTimeMillis).also {
                                            receivedData.add(it)
                                        }
                                        head2.dataByteArray.write(body, 0, body.size - 2)
                                    } else {
                                        head.lastTime = currentTimeMillis
                                        head.dataByteArray.write(body, 0, body.size - 2)
                                    }
                                }
                            } else if (body.endsWithOkFlag()) {
                                // 同一条指令的最新数据
                                if (receivedData.isEmpty()) {
                                    val head = BLEDataBean(currentTimeMillis).also {
                                        receivedData.add(it)
                                    }
                                    // The 90 00 is kept here, which closes the entry so that the
                                    // next fragment starts a new one.
                                    head.dataByteArray.write(body)
                                } else {
                                    val head = receivedData.last()
                                    val hasFlag = head.dataByteArray.toByteArray().endsWithOkFlag()
                                    if (hasFlag) {
                                        val head2 = BLEDataBean(currentTimeMillis).also {
                                            receivedData.add(it)
                                        }
                                        head2.dataByteArray.write(body)
                                    } else {
                                        head.lastTime= (currentTimeMillis)
                                        head.dataByteArray.write(body)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                LogUtils.d(tag, "")
            }
        }


        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            val value = characteristic?.value
            if (value != null) {
                // Reads only log the result. Incoming data arrives through notifications, not
                // through this callback.
                LogUtils.d(tag, "onCharacteristicRead 接收数据---> ")
            } else {
                LogUtils.d(tag, "onCharacteristicRead 接收失败")
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful write empties the queue again, as sendData does before it writes.
                resetData()
            } else {
                LogUtils.d(tag, "")
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            // Any state other than connected leaves the flag false, including the connecting and
            // disconnecting states.
            connected = newState == BluetoothProfile.STATE_CONNECTED
            LogUtils.d(tag, "" + newState)
            if (connected) {
                SpManager.bluetoothAddress = device.address
                LogUtils.d(tag, "" + device.address)
                // Where MTU 517 can be requested, service discovery waits for onMtuChanged.
                // Otherwise it starts now.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this@Ble2Manager.gatt?.requestMtu(517)
                } else {
                    this@Ble2Manager.gatt?.discoverServices()
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnect()
                // The result callback gets false here, so a connect that drops before discovery
                // finishes is reported as a failure.
                callBack(connected, "")
                LogUtils.d(tag, "")
                //蓝牙断开后继续重连
                scheduleReconnect()
            }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorRead(gatt, descriptor, status)
            // 处理读取Descriptor结果
            LogUtils.d(tag, "读取Descriptor")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // 处理写入Descriptor结果
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.e(tag, "开启监听成功")
            } else {
                LogUtils.e(tag, "开启监听失败")
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            LogUtils.d(tag, "" + status + "" + mtu)
            initListener?.onResponse(
                StatusCode.ININ_ING.code,
                "" + mtu
            )
            // Discovery starts regardless of the MTU status, so a refused MTU request still
            // continues the connect chain.
            this@Ble2Manager.gatt?.discoverServices()
        }

        override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            super.onPhyRead(gatt, txPhy, rxPhy, status)
            LogUtils.d(tag, "" + txPhy + "" + rxPhy)
        }

        override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status)
            LogUtils.d(tag, "" + txPhy + "" + rxPhy)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            // Updated only when a remote RSSI read completes.
            remoteRssi = rssi
            LogUtils.d(tag, "" + remoteRssi)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 设备连接成功，可以在这里进行进一步的操作
                // 获取gattCharacteristic特征通道服务  在这里可以获取指定服务ID
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Asks for the 2M PHY on API 26 and later. The outcome is only logged, in
                    // onPhyUpdate.
                    gatt?.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                }
                when {
                    // If no services are found, or none whose UUID matches, the callback gets
                    // false and no characteristic is set.
                    mBleDeviceType.codeType == BleDeviceType.DK309.codeType -> {
                        val supportedGattServices = this@Ble2Manager.gatt?.services
                        if (supportedGattServices == null || supportedGattServices.isEmpty()) {
                            // 没有找到服务  回调连接失败，继续扫描
                            callBack(false, "server no find!")
                            return
                        }
                        // 取第一个匹配name的服务，在其中查找写入特征
                        var isNameUUID = false
                        for (service in supportedGattServices) {
                            val uuidStr = service.uuid.toString().uppercase(Locale.ROOT)
                            if (uuidStr.contains("")) {
                                gattService = service
                                initListener?.onResponse(
                                    StatusCode.ININ_ING.code,
                                    "" + uuidStr
                                )
                                // 获取指定写入UUID的服务特征
                                val gattCharacteristicWrite = service.characteristics.find {
                                    // The first characteristic that passes this check serves as
                                    // both write and read channel. If there is none, break leaves
                                    // isNameUUID false, so failure is reported.
                                    it.uuid.timestamp() == 0xFFF2L
                                } ?: break
                                writeCharacteristic = gattCharacteristicWrite
                                readCharacteristic = gattCharacteristicWrite
                                initListener?.onResponse(
                                    StatusCode.ININ_ING.code,
                                    "" + gattCharacteristicWrite.uuid.toString()
                                )
                                // 订阅通知
                                this@Ble2Manager.gatt?.setCharacteristicNotification(gattCharacteristicWrite, true)
                                // Every descriptor of that characteristic gets
                                // ENABLE_NOTIFICATION_VALUE, and the written result arrives in
                                // onDescriptorWrite.
                                gattCharacteristicWrite.descriptors.forEach {
                                    // 写入描述符以启用通知
                                    it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    this@Ble2Manager.gatt?.writeDescriptor(it)
                                }
                                isNameUUID = true
                                break
                            }
                        }
                        if (!isNameUUID) {
                            // 没有找到name的UUID 回调连接失败
                            callBack(false, "uuid no find!")
                            return
                        }
                        // Success is reported once the writes have been queued, before any
                        // onDescriptorWrite arrives.
                        callBack(true, "")
                    }
                    mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_01.codeType -> {

                    }
                    mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType -> {
                        // Service and characteristics are looked up by fixed UUIDs. Any one
                        // missing leaves its field null, and sendData then writes nothing.
                        gattService = this@Ble2Manager.gatt?.getService(UUID.fromString(serviceUuid))
                        LogUtils.d(tag, "bluetoothGattService != null   ${gattService != null}")
                        writeCharacteristic = gattService?.getCharacteristic(UUID.fromString(writeUuid))
                        LogUtils.d(tag, "writeCharacteristic != null   ${writeCharacteristic != null}")
                        readCharacteristic = gattService?.getCharacteristic(UUID.fromString(readUuid))
                        LogUtils.d(tag, "readCharacteristic != null   ${readCharacteristic != null}")
                        notifyCharacteristic = gattService?.getCharacteristic(
                            UUID.fromString(notifyUuid)
                        )
                        LogUtils.d(tag, "notifyCharacteristic != null   ${notifyCharacteristic != null}")
                        // Notifications are enabled only when both the notify characteristic and
                        // its descriptor are present.
                        if (notifyCharacteristic != null) {
                            this@Ble2Manager.gatt?.setCharacteristicNotification(
                                notifyCharacteristic,
                                true
                            )
                            val descriptor = notifyCharacteristic?.getDescriptor(
                                UUID.fromString(
                                    descriptorUuid
                                )
                            )
                            // 写入描述符以启用通知
                            if (descriptor != null) {
                                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                this@Ble2Manager.gatt?.writeDescriptor(descriptor)
                            }
                        }
                        LogUtils.d(tag, "" + serviceUuid)// 服务UUID即为Service UUID
                        // This passes the connected flag rather than whether the lookups worked,
                        // so it reports success even with missing characteristics.
                        callBack(connected, "")
                        LogUtils.d(tag, "")
                        // 初始化读卡以及设置休眠时间
                        if (resumeReading) {
                            // Runs off the main thread because sendData and readDataSync block.
                            // The 1 s delay lets the descriptor write finish first.
                            GlobalScope.launch {
                                try {
                                    delay(1000)
                                    sendData(LocalCmd.CMD_CloseAutoScan, 0, 0)
                                    // Waits up to 500 ms for the reply, which is then discarded.
                                    // This mainly drains the queue before reading is reopened.
                                    readDataSync(500)
                                    contextRef.get()?.let {
                                        ReadCardManager.builder(it).buildCreate().getNSdk()?.usbOpenReadCard()
                                    }
                                } catch (e: Exception) {
                                    LogUtils.d(tag, "蓝牙自动连接初始化读卡异常：${e.message}")
                                }
                            }
                        }
                    }
                }

            } else {
                // A failed discovery closes the client without calling the result callback.
                disconnect()
                // 设备连接失败，可以在这里进行一些处理
            }
        }
    }

    /**
     * Clears the flag before closing so that sendData and readDataSync refuse work at once.
     * Exceptions from the stack are swallowed.
     */
    public fun disconnect() {
        try {
            connected = false
            gatt?.disconnect()
            gatt?.close()
        } catch (e: Exception) {
        }

    }

    /**
     * 发送命令/指令/透传数据
     * cmdAndData 指令/透传数据，CSHT_BLE_02 设备会先封装成帧再发送
     * gapTime 发送后的延时（系统睡眠）
     * rowNumber 未使用
     */
    public fun sendData(cmdAndData: ByteArray, gapTime: Long = 0, rowNumber: Int = 0): Boolean {
        var written: Boolean? = null
        // 一次清空缓存
        resetData()
        // The queue is cleared even when the call then fails for lack of a connection.
        if (!connected) {
            LogUtils.d(tag, "")
            return false
        }
        try {
            // Only CSHT_BLE_02 commands are wrapped by buildFrame, while every other type is sent
            // as raw bytes. The type used is the shared mBleDeviceType.
            writeCharacteristic?.value = when {
                mBleDeviceType.codeType == BleDeviceType.DK309.codeType -> {
                    cmdAndData
                }
                mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_01.codeType -> {
                    cmdAndData
                }
                mBleDeviceType.codeType == BleDeviceType.CSHT_BLE_02.codeType -> {
                    buildFrame(cmdAndData)
                }
                else -> {
                    cmdAndData
                }
            }
            writeCharacteristic?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            // The return value only says the write was queued, and it is false when there is no
            // client. A null characteristic also leads to false.
            written = gatt?.writeCharacteristic(writeCharacteristic)
            // Sleeps on the caller's thread after the write, which gives the device time before
            // the next command.
            if (gapTime > 0) Thread.sleep(gapTime)
        } catch (e: Exception) {
            LogUtils.d(tag, "发送数据异常: ${e.message}")
            return false
        }
        return written ?: false
    }

    companion object {
        @JvmField
        var tag: String = "BleManager"

        /**
         * Set by onLeScan when a reader is recognised, and read by frame building, notification
         * parsing and discovery. Its default is CSHT_BLE_02 before any scan.
         */
        var mBleDeviceType: BleDeviceType = BleDeviceType.CSHT_BLE_02

        /**
         * A single shared instance created on first access. Every caller therefore shares one GATT
         * client, one receive queue and one handler.
         */
        val init: Ble2Manager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Ble2Manager() }
    }
}
