/*
 * Keeps one process-wide reader manager that collects settings through chained builder calls,
 * creates a matching reader implementation for the chosen reader type, and forwards reading
 * requests to it. Builder methods write shared values into Constant, SpManager and SocketManager,
 * and the init methods read those values when they are called, so settings must come before
 * readCardInit. A successful init callback sets the initialized flag, installs the auto-upgrade
 * listener and starts the MQTT service and, if enabled, the ping service. Every read entry point
 * checks that flag first. readCardStop stops both services and cancels any upgrade callback still
 * waiting on the main handler.
 */
package com.vallerex.readcard

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.vallerex.activity.BleDevicesActivity
import com.vallerex.autograde.AutoGradeMannger
import com.vallerex.autograde.CshtMqttService
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.UpgraderListener
import com.vallerex.local.INSdk
import com.vallerex.local.NSdkFactory
import com.vallerex.net.SocketManager
import com.vallerex.service.PingService
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Random
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic
import kotlin.math.max

class ReadCardManager : ReadSettingBuilder(), ReadCardOutMethod {


    companion object {
        /**
         * Holds the application context from the first builder call; every method that needs a
         * Context reads it from here and skips its work when the reference is empty.
         */
        var contextWeakReference = WeakReference<Context?>(null)
        /**
         * SYNCHRONIZED lazy creation means concurrent first calls still share one instance, so
         * builder() and buildCreate() always hand out the same object.
         */
        private val readCardManagerLazy by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ReadCardManager()
        }

        private val readCardManager: ReadCardManager
            get() {
                return readCardManagerLazy
            }

        /**
         * Shared SecureRandom exposed through the java.util.Random type.
         */
        val RANDOM: Random = SecureRandom()

        @JvmStatic
        fun builder(context: Context): ReadSettingBuilder {
            // Only the first call with an empty reference stores a context and initialises MMKV;
            // later calls keep the first application context. Storing applicationContext ties the
            // reference to the application rather than to the calling component.
            if (contextWeakReference.get() == null) {
                contextWeakReference = WeakReference(context.applicationContext)
                MmkvManager.init(context, false)
            }
            return readCardManager
        }

    }

    /**
     * Bound to the main looper, so the upgrade completion callback posted here runs on the UI
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun buildAppId(appid: String): ReadSettingBuilder {
        // An empty app id leaves the previously stored one unchanged.
        if (appid.isNotEmpty()) {
            Constant.APPID = appid
        }
        return this
    }

    override fun buildIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        // An empty ip skips the whole update, including the port. The address is kept in Constant
        // for the next init and in SpManager, and is also registered with SocketManager.
        if (ip.isNotEmpty()) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
            SocketManager.addIpAndPort(ip, port, 0)
        }
        return this
    }

    override fun buildStandbyIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        // Unlike buildIpAndPort, this call checks nothing and only registers the address with
        // SocketManager; it does not change the primary address used by init.
        SocketManager.addIpAndPort(ip, port)
        return this
    }

    override fun buildRemoveIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        SocketManager.removeIpAndPort(ip, port)
        return this
    }

    override fun buildResultRepeatIdCard(resultRepeatIdCard: Boolean): ReadSettingBuilder {
        Constant.resultRepeatIdCard = resultRepeatIdCard
        return this
    }

    override fun buildSerialPort(deviceFilePath: String, baudrate: Int): ReadSettingBuilder {
        // An empty path leaves both the path and the baud rate unchanged. The parameterless
        // readCardInit later fails for serial reader types if no existing path is stored.
        if (deviceFilePath.isNotEmpty()) {
            Constant.deviceFilePath = deviceFilePath
            Constant.baudrate = baudrate
        }
        return this
    }

    override fun buildOpenSound(openSound: Boolean): ReadSettingBuilder {
        Constant.OPEN_VOICE = openSound
        return this
    }

    override fun buildOpenLog(openLog: Boolean, path: String): ReadSettingBuilder {
        // Uses the stored context, so logging to a file depends on builder(context) having been
        // called first.
        LogUtils.isLogToFile(openLog, contextWeakReference.get())
        LogUtils.setLogPath(path)
        SpManager.isLogSaveFile = openLog
        return this
    }

    override fun buildReadCardType(readCardType: ReadCardType): ReadSettingBuilder {
        Constant.READCARD_TYPE = readCardType
        return this
    }

    override fun buildEnableCardScanType(vararg elements: EnableCardScanType): ReadSettingBuilder {
        // Each call replaces the whole set; calling it with no arguments leaves the set empty.
        Constant.enableCardScanType.clear()
        if (elements.isNotEmpty()) {
            Constant.enableCardScanType.addAll(elements)
        }
        return this
    }

    override fun buildDecodeImageType(decodeImageType: DecodeImageType): ReadSettingBuilder {
        Constant.decodeImageType = decodeImageType
        return this
    }

    /**
     * Returns the singleton itself, so the builder view and the reading view act on the same
     * state.
     */
    override fun buildCreate(): ReadCardOutMethod {
        return readCardManager
    }

    override fun readCardType(): ReadCardType {
        return Constant.READCARD_TYPE
    }

    override fun readFirmwareVersion(): String {
        return Constant.firmwareVersion
    }

    override fun readCardDeviceid(): String {
        return Constant.SNH
    }


    override fun buildOpenLocalCache(openLocalCache: Boolean): ReadSettingBuilder {
        Constant.isOpenLocalCache = openLocalCache
        return this
    }

    override fun buildPingNetHeartbeat(isOpen: Boolean, gapTime: Long): ReadSettingBuilder {
        Constant.pingNetIsOpen = isOpen
        // The gap is never below 30 000 ms: a request for 10 000 becomes 30 000, while 60 000
        // stays 60 000. The open flag is read only after a successful init.
        Constant.pingNetGapTime = max(30 * 1000L, gapTime)
        return this
    }


    /**
     * Reader implementation chosen by readCardInit; every read, stop and voltage call is forwarded
     * to it and does nothing while it is null.
     */
    private var nSdk: INSdk? = null

    /**
     * Returns null before any init and after an init whose reader type had no match.
     */
    override fun getNSdk(): INSdk? {
        return nSdk
    }


    /**
     * Set only from the init callbacks, from the result code. Every read entry point refuses to
     * run while it is false.
     */
    private var initialized = false //是否已经初始化

    //自动升级监听器
    private var upgraderListener: UpgraderListener? = null
    override fun autoUpgradeListener(upgraderListener: UpgraderListener) {
        this.upgraderListener = upgraderListener
    }


    /**
     * Starting a service that is already running delivers another start request to it rather than
     * creating a second instance.
     */
    private fun startServiceByClass(context: Context, serviceClazz: Class<*>) {
        val intent = Intent(context, serviceClazz)
        context.startService(intent)
    }

    /**
     * 初始化SDK
     */
    @Synchronized
    override fun readCardInit(readCardInitListener: InitListener?) {
        // Start time from the monotonic clock, used to log how long a successful init took.
        val initTime = SystemClock.elapsedRealtime()
        // The old implementation and its initialized state are dropped first, so a reader type with
        // no match, or any other early failure, leaves reading refused instead of reusing the
        // previous one.
        nSdk = null
        initialized = false
        // The comparison uses codeType, so any ReadCardType value that shares a code with one of
        // these gets the same implementation. A type not listed here leaves nSdk null and fails
        // below.
        if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_USB.codeType) {
            nSdk = NSdkFactory.SamUSBSdkImpl()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.USB.codeType) {
            nSdk = NSdkFactory.USBSdkImpl()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.USB_TC.codeType) {
            nSdk = NSdkFactory.USBTCSdkImpl()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.NFC.codeType) {
            nSdk = NSdkFactory.NFCSdkImpl()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.NFC_PASSPORT.codeType) {
            nSdk = NSdkFactory.NFCPassportSdkImpl()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT.codeType) {
            nSdk = NSdkFactory.SamSerialPortSdkImpl()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT.codeType) {
            nSdk = NSdkFactory.SerialPortSdkImpl()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.BLE.codeType) {
            nSdk = NSdkFactory.BLESdkImpl()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.USB_XZKJ.codeType) {
            nSdk = NSdkFactory.USBXZKJSdkImpl()
        }
        if (nSdk == null) {
            readCardInitListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        val context = contextWeakReference.get()
        if (context != null) {
            // Serial reader types need a device file, which comes from buildSerialPort or from the
            // file-based readCardInit; an empty path or a file that does not exist fails before
            // the reader is touched.
            if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT.codeType) {
                val deviceFilePath = Constant.deviceFilePath
                if (deviceFilePath.isNullOrEmpty()) {
                    readCardInitListener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                val deviceFile = File(deviceFilePath)
                if (!deviceFile.exists()) {
                    readCardInitListener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                nSdk?.readCardInitSerialPort(
                    context,
                    Constant.APPID,
                    deviceFile,
                    Constant.baudrate,
                    Constant.SOCKETIP,
                    Constant.PORT,
                    object : InitListener {
                        override fun onResponse(code: Int, msg: String) {
                            // The flag follows the latest result, so a failed re-init leaves
                            // reading refused even if an earlier init succeeded.
                            initialized = code == StatusCode.ININ_OK.code
                            readCardInitListener?.onResponse(code, msg)
                            if (initialized) {
                                LogUtils.i("初始化成功耗时：${SystemClock.elapsedRealtime() - initTime}ms")
                                initAutoUpgrade()
                                startServiceByClass(context, CshtMqttService::class.java)
                                // The heartbeat setting is applied here on each successful init:
                                // with it switched off, a ping service started by an earlier init
                                // is stopped.
                                if (Constant.pingNetIsOpen) {
                                    startServiceByClass(
                                        context,
                                        PingService::class.java
                                    )
                                } else {
                                    context.stopService(Intent(context, PingService::class.java))
                                }
                            }
                        }
                    })
            } else {
                nSdk?.readCardInitNFCAndUSB(
                    context,
                    Constant.APPID,
                    Constant.SOCKETIP,
                    Constant.PORT,
                    object : InitListener {
                        override fun onResponse(code: Int, msg: String) {
                            // Same success handling as the serial branch: set the flag, notify the
                            // caller, then install the upgrade listener and start the services.
                            initialized = code == StatusCode.ININ_OK.code
                            readCardInitListener?.onResponse(code, msg)
                            if (initialized) {
                                LogUtils.i("初始化成功耗时：${SystemClock.elapsedRealtime() - initTime}ms")
                                initAutoUpgrade()
                                startServiceByClass(context, CshtMqttService::class.java)
                                if (Constant.pingNetIsOpen) {
                                    startServiceByClass(
                                        context,
                                        PingService::class.java
                                    )
                                } else {
                                    context.stopService(Intent(context, PingService::class.java))
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * 使用指定的串口设备初始化SDK
     * @param device
     * @param baudrate
     * @param readCardInitListener
     */
    @Synchronized
    override fun readCardInit(
        device: File,
        baudrate: Int,
        readCardInitListener: InitListener?
    ) {
        nSdk = null
        initialized = false
        // Only the two serial reader types are accepted here; for any other configured type this
        // init fails at once.
        if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT.codeType) {
            nSdk = NSdkFactory.SamSerialPortSdkImpl()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT.codeType) {
            nSdk = NSdkFactory.SerialPortSdkImpl()
        }
        if (nSdk == null) {
            readCardInitListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        if (!device.exists()) {
            readCardInitListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The path and baud rate are saved, so a later parameterless readCardInit reopens the same
        // device.
        Constant.deviceFilePath = device.absolutePath
        Constant.baudrate = baudrate
        val context = contextWeakReference.get()
        if (context != null) {
            nSdk?.readCardInitSerialPort(
                context, Constant.APPID, device, baudrate, Constant.SOCKETIP, Constant.PORT,
                object : InitListener {
                    override fun onResponse(code: Int, msg: String) {
                        // Same success sequence as the other init, without the timing log.
                        initialized = code == StatusCode.ININ_OK.code
                        readCardInitListener?.onResponse(code, msg)
                        if (initialized) {
                            initAutoUpgrade()
                            startServiceByClass(context, CshtMqttService::class.java)
                            if (Constant.pingNetIsOpen) {
                                startServiceByClass(
                                    context,
                                    PingService::class.java
                                )
                            } else {
                                context.stopService(Intent(context, PingService::class.java))
                            }
                        }
                    }
                })
        }
    }


    /**
     * Nothing here sets it back to false, so the counter loop starts at most once for this
     * instance.
     */
    private var timeCountRunning = false
    private fun startTimeCount() {
        // Only the plain USB reader type gets the periodic reset; for other types this does
        // nothing.
        if (Constant.READCARD_TYPE.codeType == ReadCardType.USB.codeType) {
            if (timeCountRunning) {
                return
            }
            timeCountRunning = true
            // The loop increments the count once a second and never ends. At 600 it calls
            // readReSet. Above 36 000 it resets the count to 0 and calls readReSet again. Resets
            // therefore fall at about 600 s, 36 001 s, 36 601 s and so on.
            CoroutineScope(Dispatchers.Main).launch {
                Constant.count = 0
                delay(1000)
                while (true) {
                    Constant.count++
                    if (Constant.count == (10 * 60).toLong()) {
                        nSdk?.readReSet()
                    } else if (Constant.count > (10 * 60 * 60).toLong()) {
                        Constant.count = 0
                        nSdk?.readReSet()
                    }
                    delay(1000)
                }
            }
        }
    }

    /**
     * 开始循环读卡
     */
    @Synchronized
    override fun readCardStart(readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                StatusCode.ININ_FAILE.msg
            )
            return
        }
        // Matches the enum value directly, unlike init, which compares codeType. NFC,
        // NFC_PASSPORT, USB_TC and any other unlisted type are refused for loop reading.
        when (Constant.READCARD_TYPE) {
            ReadCardType.USB,
            ReadCardType.USB_XZKJ,
            ReadCardType.BLE,
            ReadCardType.SAM_USB,
            ReadCardType.SAM_SERIALPORT,
            ReadCardType.SERIALPORT -> {

                val context = contextWeakReference.get()
                if (context != null) {
                    // The reset timer starts only when loop reading actually starts, and only
                    // once.
                    startTimeCount()
                    nSdk?.readCardStart(context, readCardListener)
                }
            }
            else -> {
                readCardListener.onReadCardState(
                    StatusCode.READCARD_FAILE.code,
                    "当前读卡类型不支持循环读卡"
                )
            }
        }
    }

    /**
     * 单次读卡
     */
    @Synchronized
    override fun readCardOnceStart(readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                StatusCode.ININ_FAILE.msg
            )
            return
        }
        // Single reads are allowed for a different set of types than loop reads: USB_TC is
        // accepted here, while the SAM and serial types are refused.
        when (Constant.READCARD_TYPE) {
            ReadCardType.USB,
            ReadCardType.USB_TC,
            ReadCardType.USB_XZKJ,
            ReadCardType.BLE -> {
                val context = contextWeakReference.get()
                if (context != null) {
                    nSdk?.readCardOnceStart(context, readCardListener)
                }
            }
            else -> {
                readCardListener.onReadCardState(
                    StatusCode.READCARD_FAILE.code,
                    "当前读卡类型不支持单次读卡"
                )
            }
        }
    }

    /**
     * 停止读卡
     */
    @Synchronized
    override fun readCardStop() {
        // Drops any pending main-handler work, including an upgrade completion notice still inside
        // its 5 s delay. The initialized flag is not changed, so reading can be started again
        // without a new init.
        mainHandler.removeCallbacksAndMessages(null)
        val context = contextWeakReference.get()
        if (context != null) {
            // Stops the services started by a successful init; reading can be stopped before init,
            // since the SDK call is skipped while nSdk is null.
            context.stopService(Intent(context, CshtMqttService::class.java))
            context.stopService(Intent(context, PingService::class.java))
        }
        nSdk?.readCardStop()
    }

    /**
     * 开始读取护照
     */
    @Synchronized
    override fun readPassportStart(
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        // Passport reading is not restricted by reader type here; whether it works depends on the
        // chosen implementation.
        if (!initialized) {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                StatusCode.ININ_FAILE.msg
            )
            return
        }
        val context = contextWeakReference.get()
        if (context != null) {
            nSdk?.readPassportStart(
                context,
                intent,
                documentNumberStr,
                dateOfBirthStr,
                dateOfExpiryStr,
                readCardListener
            )
        }
    }

    /**
     * 通过Intent开始读卡
     */
    @Synchronized
    override fun readCardStart(intent: Intent, readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                StatusCode.ININ_FAILE.msg
            )
            return
        }
        val context = contextWeakReference.get()
        // Like the other read calls, nothing happens and the listener is not called when no
        // context is stored.
        if (context != null) {
            nSdk?.readCardStart(context, intent, readCardListener)
        }
    }

    override fun showBLEDevices(context: Context) {
        val intent = Intent(context, BleDevicesActivity::class.java)
        // NEW_TASK is required when starting an activity from a non-Activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun initAutoUpgrade() {
        // Called again on each successful init. It forwards upgrade events to the listener set
        // through autoUpgradeListener, which may be null, in which case events are dropped.
        AutoGradeMannger.init().setUpgraderListener(object : UpgraderListener {
            override fun complete(isSuccess: Boolean, msg: String) {
                // Clears the stored token whether or not the upgrade succeeded, then delays the
                // caller's completion notice by 5 s on the main thread.
                SpManager.token = ""
                mainHandler.postDelayed({
                    upgraderListener?.complete(isSuccess, msg)
                }, 5 * 1000L)
            }

            override fun progress(allRow: Int, percentage: Int) {
                upgraderListener?.progress(allRow, percentage)
            }

            // Reading and both services are stopped before the caller is told that the upgrade has
            // begun.
            override fun startUpgrader() {
                readCardStop()
                upgraderListener?.startUpgrader()
            }
        })
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
        // While nSdk is null the callback is never invoked.
        nSdk?.getBLEVoltage(callBack)
    }

}
