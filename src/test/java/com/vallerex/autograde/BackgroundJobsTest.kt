/*
 * Tests what a serial-port reader's init sets going in the background, against a simulated serial
 * reader, an in-process MQTT broker and a local HTTP server. init configures the SDK and waits for
 * ININ_OK; runStarted then plays the system's part for a service the SDK asked to start, and
 * startMqtt waits until the broker sees both subscriptions. Upgrade messages, whether published to
 * the broker or handed to AutoGradeMannger directly, download a file over HTTP and feed its lines
 * to the reader while upgrader records each event. The SDK keeps its state in singletons, so setUp
 * and tearDown reset the address pool, context, MQTT settings and globals each test touches.
 */
package com.vallerex.autograde

import android.app.Service
import android.content.Intent
import android.os.Looper
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.vallerex.bean.EncryptedData
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.UpgraderListener
import com.vallerex.net.HttpManager
import com.vallerex.net.SocketManager
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.service.PingService
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DeviceIdUtil
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.mqtt.Broker
import stubs.serial.SerialCardReader
import stubs.serial.SerialLink
import stubs.usb.ShadowWorkerSleep
import stubs.server.DecodeServer
import stubs.server.IdCardHolder

/** After a serial reader's init: MQTT auto-upgrade and log upload, reader info, encrypted delivery. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkerSleep::class])
class BackgroundJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = SerialLink()
    /**
     * Its second argument comes back as firmware version "0102" and its third as the A1B2C3D4E5F6
     * in the autograde topic and device id, as readerInfoAfterInit and the MQTT tests show.
     */
    private val reader = SerialCardReader(link, byteArrayOf(1, 2), BytesUtils.hexStringToBytes("A1B2C3D4E5F6"))
    /**
     * A free loopback port, released at once; setUp points the SDK at it and Broker binds it only
     * in tests that want a broker.
     */
    private val mqttPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    private var broker: Broker? = null
    private var http: HttpServer? = null
    /**
     * Bodies the HTTP server serves, keyed by the path after /fw/.
     */
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * Copy-on-write lists, because HTTP, MQTT and SDK threads add to them while the test thread
     * polls them.
     */
    private val uploads = CopyOnWriteArrayList<ByteArray>()
    private val fetched = CopyOnWriteArrayList<String>()
    private val inits = CopyOnWriteArrayList<Int>()
    private val upgrade = CopyOnWriteArrayList<String>()
    /**
     * Each event becomes a string, so a test compares the whole upgrade sequence with one list.
     */
    private val upgrader = object : UpgraderListener {
        override fun complete(isSuccess: Boolean, msg: String) { upgrade += "complete $isSuccess" }
        override fun progress(allRow: Int, percentage: Int) { upgrade += "progress $percentage/$allRow" }
        override fun startUpgrader() { upgrade += "start" }
    }

    init {
        Robolectric.setupContentProvider(DeviceIdUtil.CostomContentProvider::class.java)
    }

    @Before
    fun setUp() {
        // The pool is copied first since its entries are removed while it is walked; afterwards
        // only addresses a test adds remain.
        SocketManager.getIpPortPool().toList().forEach { SocketManager.removeIpAndPort(it.ip, it.port) }
        ReadCardManager.contextWeakReference = WeakReference(null)
        ReadCardManager.builder(app)
        SpManager.mqttIp = "127.0.0.1"
        SpManager.mqttPort = mqttPort
    }

    @After
    fun tearDown() {
        ReadCardManager.builder(app).buildCreate().readCardStop()
        // Globals a test may leave set, put back for the next one.
        Constant.sm2PublicKey = ByteArray(0)
        Constant.pingNetIsOpen = false
        SpManager.token = "" // a login token of this test's decode server
        broker?.close()
        http?.stop(0)
        link.close()
    }

    /**
     * Each pass moves the main looper's clock 100 ms so delayed messages fire, then sleeps 20 ms
     * of real time for worker threads; fails the test after 8 s.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * decodePort stays 0 in tests that start no DecodeServer; ping = true makes the SDK start
     * PingService, as the first MQTT test checks.
     */
    private fun init(decodePort: Int = 0, ping: Boolean = false): ReadCardOutMethod {
        val out = ReadCardManager.builder(app).buildReadCardType(ReadCardType.SERIALPORT).buildAppId("bg-app")
            .buildIpAndPort("127.0.0.1", decodePort).buildSerialPort(link.sdkPath, 115200)
            .buildPingNetHeartbeat(ping, 30_000).buildEnableCardScanType().buildCreate()
        out.autoUpgradeListener(upgrader)
        out.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) { inits += code }
        })
        // Waits for the first init reply and requires exactly one reply, ININ_OK.
        await("init") { inits.isNotEmpty() }
        assertEquals(listOf(StatusCode.ININ_OK.code), inits)
        return out
    }

    /** What the system does with a service the SDK started: creates it and delivers the start. */
    private fun <T : Service> runStarted(cls: Class<T>): T {
        // init's listener hears of success before the SDK starts its services
        await("start of ${cls.simpleName}") { shadowOf(app).allStartedServices.any { it.component?.className == cls.name } }
        // If the service was started more than once, the latest start intent is delivered.
        val intent = shadowOf(app).allStartedServices.last { it.component?.className == cls.name }
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    }

    private fun startHttp() {
        // Fixed port 8089 because the download URLs in the upgrade messages name it.
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0).apply {
            createContext("/fw/") { ex ->
                fetched += ex.requestURI.path
                // The ?slow query holds the response 500 ms, keeping the first download in flight
                // while the second message arrives.
                if (ex.requestURI.query == "slow") Thread.sleep(500)
                val body = files[ex.requestURI.path.removePrefix("/fw/")]
                // An unknown path gives 404; a length of -1 means no body, used for missing and
                // empty files, so an empty file is a 200 with nothing in it.
                ex.sendResponseHeaders(if (body == null) 404 else 200, if (body?.isEmpty() != false) -1 else body.size.toLong())
                ex.responseBody.use { if (body != null) it.write(body) }
            }
            createContext("/Visitor/webapi/file/uploadFile") { ex ->
                uploads += ex.requestBody.readBytes()
                ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("ok".toByteArray()) }
            }
            start()
        }
    }

    private fun startMqtt(): CshtMqttService {
        broker = Broker(mqttPort)
        val service = runStarted(CshtMqttService::class.java)
        // Two subscriptions: the reader's autograde topic and the device's log-upload topic, as
        // the first test asserts.
        await("subscriptions") { broker!!.subscribed.size == 2 }
        return service
    }

    @Test
    fun mqttConnectsAfterInitWithSubscriptionsAndHeartbeat() {
        init(ping = true)
        assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == PingService::class.java.name })
        val service = startMqtt()
        await("heartbeat") { broker!!.published.isNotEmpty() }
        val device = SpManager.deviceId
        // Exactly one publish so far, as the Broker stub records it, naming the heartbeat topic
        // and the device id.
        assertEquals(listOf("mqtt/android/sdk/heartbeat/$device=$device"), broker!!.published)
        assertEquals(setOf("csht/readcard/autograde/A1B2C3D4E5F6", "csht/device/uploadLogFile/$device"), broker!!.subscribed.toSet())
        assertTrue(service.mqttClient.isConnected)
    }

    @Test
    fun upgradeMessageWritesFirmwareToReader() {
        // Three lines joined with CRLF give progress 1/3 to 3/3 and reach the reader unchanged.
        val records = listOf(":0400000001020304F2", ":02000400AABB93", ":00000001FF")
        files["fw.hex"] = records.joinToString("\r\n").toByteArray()
        startHttp()
        init()
        startMqtt()
        broker!!.publish("csht/readcard/autograde/A1B2C3D4E5F6", """{"fileName":"fw.hex","downloadUrl":"http://127.0.0.1:8089/fw/fw.hex"}""")
        await("upgrade") { upgrade.contains("complete true") }
        assertEquals(listOf("start", "progress 1/3", "progress 2/3", "progress 3/3", "complete true"), upgrade)
        assertEquals(records, reader.upgradeRecords())
        // Drains every stop request; the MQTT service is among them, and the serial port is left
        // closed after the upgrade.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()
        assertTrue(stopped.contains(CshtMqttService::class.java.name))
        assertFalse(Constant.OPEN_SERIALPORT)
    }

    @Test
    fun upgradeMessagesCloseTogetherRunOneAfterTheOther() {
        val first = listOf(":0400000001020304F2", ":00000001FF")
        val second = listOf(":0400000001020304F2", ":02000400AABB93", ":00000001FF")
        files["a.hex"] = first.joinToString("\r\n").toByteArray()
        files["b.hex"] = second.joinToString("\r\n").toByteArray()
        startHttp()
        init()
        // The first file is served slowly, so the second upgrade is handed over while the first
        // download is still running.
        AutoGradeMannger.init().upgrader(app, """{"fileName":"a.hex","downloadUrl":"http://127.0.0.1:8089/fw/a.hex?slow"}""")
        await("first download") { fetched.isNotEmpty() }
        AutoGradeMannger.init().upgrader(app, """{"fileName":"b.hex","downloadUrl":"http://127.0.0.1:8089/fw/b.hex"}""")
        // The expected list has the first upgrade's start and progress but only one complete, at
        // the end of the second; the reader ends up with the second file's lines.
        await("second upgrade") { upgrade.count { it == "start" } == 2 }
        await("upgrade") { upgrade.contains("complete true") }
        assertEquals(listOf("start", "progress 1/2", "progress 2/2", "start", "progress 1/3", "progress 2/3", "progress 3/3", "complete true"), upgrade)
        assertEquals(second, reader.upgradeRecords())
    }

    @Test
    fun upgradeMessageWithoutUrlIsIgnored() {
        init()
        // An unchanged filePath, no events and a still-open serial port show the message without
        // downloadUrl did nothing.
        val before = AutoGradeMannger.init().filePath
        AutoGradeMannger.init().upgrader(app, """{"fileName":"fw.hex"}""")
        assertEquals(before, AutoGradeMannger.init().filePath)
        assertTrue(upgrade.isEmpty())
        assertTrue(Constant.OPEN_SERIALPORT)
    }

    @Test
    fun emptyDownloadReportsFailure() {
        // Served as a 200 with no body; the only event is complete false and the reader gets no
        // lines.
        files["fw.hex"] = ByteArray(0)
        startHttp()
        init()
        AutoGradeMannger.init().upgrader(app, """{"fileName":"fw.hex","downloadUrl":"http://127.0.0.1:8089/fw/fw.hex"}""")
        await("upgrade") { upgrade.isNotEmpty() }
        assertEquals(listOf("complete false"), upgrade)
        assertTrue(reader.upgradeRecords().isEmpty())
    }

    @Test
    fun uploadLogMessagePostsZippedLog() {
        val log = File(app.filesDir, "logs/sdk.log")
        // Logging is switched on with the file path; finally switches it off even if an await
        // fails, since the setting outlives the test.
        ReadCardManager.builder(app).buildOpenLog(true, log.path)
        try {
            startHttp()
            init()
            startMqtt()
            broker!!.publish("csht/device/uploadLogFile/${SpManager.deviceId}", "{}")
            await("upload") { uploads.isNotEmpty() }
        } finally {
            ReadCardManager.builder(app).buildOpenLog(false, "")
        }
        val body = uploads[0]
        // ISO-8859-1 maps each byte to one char, so an index in text is the same offset in body.
        val text = String(body, Charsets.ISO_8859_1)
        assertTrue(text.contains("name=\"file\"; filename=\"") && text.contains("_${SpManager.deviceId}.zip\""))
        // The zip's local file header signature marks where the archive starts inside the
        // multipart body.
        val zipAt = text.indexOf("PK\u0003\u0004")
        val zip = ZipInputStream(ByteArrayInputStream(body, zipAt, body.size - zipAt))
        assertEquals("sdk.log", zip.nextEntry!!.name)
        assertTrue(String(zip.readBytes()).contains("topic:csht/device/uploadLogFile/"))
    }

    @Test
    fun failedDownloadCallsBack() {
        startHttp()
        val results = CopyOnWriteArrayList<Boolean>()
        // The path is not served, so the 404 reaches the callback as false.
        HttpManager.init.downloadlFile(File(app.filesDir, "fw.hex").path, "http://127.0.0.1:8089/fw/none") { ok, _ -> results += ok }
        await("download result") { results.isNotEmpty() }
        assertEquals(listOf(false), results)
    }

    @Test
    fun refusedLogUploadReportsFailure() {
        startHttp()
        ReadCardManager.builder(app).buildOpenLog(false, "")
        val results = CopyOnWriteArrayList<Boolean>()
        // With logging off and a URL that answers 404, the callback gets false.
        HttpManager.init.uploadLogFile("http://127.0.0.1:8089/fw/none") { ok, _ -> results += ok }
        await("upload result") { results.isNotEmpty() }
        assertEquals(listOf(false), results)
    }

    @Test
    fun brokerDownIsRetriedWhileReadingGoesOn() {
        val out = init()
        val service = runStarted(CshtMqttService::class.java)
        // The service's handler holds a message with what 10 once the connect to the absent broker
        // fails; lostBrokerConnectionSchedulesReconnect waits for the same message.
        await("failed connect") { service.handler.hasMessages(10) }
        val cards = CopyOnWriteArrayList<String>()
        out.readCardStart(object : ReadCardListener {
            override fun onReadCardState(cardType: Int, text: String?) {}
            override fun onReadIDCardSuccess(result: IdCardData) {}
            override fun onReadICCardSuccess(cardNumber: String?, cardType: Int) { reader.removeCard(); cards += cardNumber!! }
        })
        reader.presentIcCard(BytesUtils.hexStringToBytes("04A1B2C3"))
        await("IC card") { cards.isNotEmpty() }
        broker = Broker(mqttPort)
        // Thirty seconds of looper time let the queued message run against the broker now
        // listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        await("reconnect") { broker!!.subscribed.size == 2 }
        assertTrue(service.mqttClient.isConnected)
    }

    @Test
    fun readerInfoAfterInit() {
        val out = init()
        // The reader's bytes 1 and 2 come back as "0102".
        assertEquals("0102", out.readFirmwareVersion())
        // The device id joins the app id and the reader's A1B2C3D4E5F6 with &, followed by more.
        assertTrue(out.readCardDeviceid().startsWith("bg-app&A1B2C3D4E5F6&"))
    }

    @Test
    fun lostBrokerConnectionSchedulesReconnect() {
        init()
        val service = startMqtt()
        // Dropping the broker cuts the live connection, which queues the same what 10 message.
        broker!!.close()
        await("reconnect scheduled") { service.handler.hasMessages(10) }
    }

    @Test
    fun restartWhileConnectedKeepsHeartbeat() {
        init()
        val service = startMqtt()
        await("heartbeat") { broker!!.published.size == 1 }
        // A second start command, id 2, while connected; after 60 s of looper time the heartbeat
        // count goes from 1 to 3.
        service.onStartCommand(Intent(app, CshtMqttService::class.java), 0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        await("heartbeats after restart") { broker!!.published.size == 3 }
    }

    @Test
    fun encryptedDeliveryDecryptsToCardJson() {
        val sm2 = GMNamedCurves.getByName("sm2p256v1")
        // A fixed nonzero scalar as the SM2 private key; q = d·G is its public point.
        val d = BigInteger(1, ByteArray(32) { (it * 7 + 1).toByte() })
        val q = sm2.g.multiply(d).normalize()
        // The SDK gets the raw 32-byte X and Y coordinates joined, 64 bytes, with no point-format
        // prefix.
        Constant.sm2PublicKey = q.affineXCoord.encoded + q.affineYCoord.encoded
        val server = DecodeServer.start()
        val out = init(server.port())
        val encrypted = CopyOnWriteArrayList<EncryptedData>()
        out.readCardStart(object : ReadCardListener {
            override fun onReadCardState(cardType: Int, text: String?) {}
            override fun onReadIDCardSuccess(result: IdCardData) {}
            override fun onReadICCardSuccess(cardNumber: String?, cardType: Int) {}
            override fun onEncryptedData(data: EncryptedData) { reader.removeCard(); encrypted += data }
        })
        val holder = IdCardHolder("张三", "1", "01", "19900101", "北京市东城区景山前街4号", "110101199001011234", "北京市公安局东城分局", "20200101", "20400101")
        reader.presentIdCard(BytesUtils.hexStringToBytes("0011223344556677"), ByteArray(32) { (it + 1).toByte() }, holder)
        await("encrypted card") { encrypted.isNotEmpty() }
        server.close()

        // C1C3C2 must match the order of the SDK's SM2 ciphertext, or decryption fails.
        val sm2Engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        sm2Engine.init(false, ECPrivateKeyParameters(d, ECDomainParameters(sm2.curve, sm2.g, sm2.n, sm2.h)))
        val key = encrypted[0].cryptedKey.let { sm2Engine.processBlock(it, 0, it.size) }
        val sm4 = PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(SM4Engine()))
        // The SM2-decrypted key is used as both SM4 key and CBC IV, and the padding is removed on
        // doFinal.
        sm4.init(false, ParametersWithIV(KeyParameter(key), key))
        val data = encrypted[0].cryptedData
        // getOutputSize is an upper bound; n adds the bytes from processBytes and doFinal, which
        // drops the padding, so only the first n bytes of plain are JSON.
        val plain = ByteArray(sm4.getOutputSize(data.size))
        val n = sm4.processBytes(data, 0, data.size, plain, 0).let { it + sm4.doFinal(plain, it) }
        val json = JsonParser.parseString(String(plain, 0, n, Charsets.UTF_8)).asJsonObject
        assertEquals(holder.name, json["name"].asString)
        assertEquals(holder.id, json["id"].asString)
    }
}
