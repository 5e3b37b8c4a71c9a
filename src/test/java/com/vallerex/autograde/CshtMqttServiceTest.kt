package com.vallerex.autograde

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.readcard.ReadCardManager
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import io.moquette.interception.messages.InterceptSubscribeMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.io.File
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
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

@RunWith(RobolectricTestRunner::class)
class CshtMqttServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private var broker: Server? = null
    private var http: HttpServer? = null
    private val subscribed = CopyOnWriteArrayList<String>()
    private val published = CopyOnWriteArrayList<String>()
    private val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }

    private fun startBroker() {
        val props = Properties()
        props["host"] = "127.0.0.1"; props["port"] = "$port"; props["websocket_port"] = "disabled"
        props["persistence_enabled"] = "false"; props["telemetry_enabled"] = "false"
        broker = Server().apply {
            startServer(MemoryConfig(props), listOf(object : AbstractInterceptHandler() {
                override fun getID() = "test"
                override fun onSessionLoopError(error: Throwable) {}
                override fun onSubscribe(msg: InterceptSubscribeMessage) { subscribed += msg.topicFilter }
                override fun onPublish(msg: InterceptPublishMessage) {
                    published += msg.topicName + "=" + msg.payload.toString(Charsets.UTF_8)
                    super.onPublish(msg)
                }
            }))
        }
    }

    private fun publish(topic: String, payload: String) {
        broker!!.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
            .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload.toByteArray())).build(), "server")
    }

    @Before
    fun setUp() {
        ReadCardManager.contextWeakReference = WeakReference(null)
        MmkvManager.init(app)
        SpManager.mqttIp = "127.0.0.1"
        SpManager.mqttPort = port
        SpManager.deviceId = "DEV1"
        SpManager.hardwareNumber = "HW1"
    }

    @After
    fun tearDown() {
        broker?.stopServer()
        http?.stop(0)
    }

    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    private fun startService() = Robolectric.buildService(CshtMqttService::class.java).create().startCommand(0, 1).get()

    @Test
    fun connectsSubscribesAndSendsHeartbeat() {
        startBroker()
        val service = startService()
        await { published.isNotEmpty() && subscribed.size == 2 }
        assertEquals(listOf("mqtt/android/sdk/heartbeat/DEV1=DEV1"), published)
        assertEquals(setOf("csht/readcard/autograde/HW1", "csht/device/uploadLogFile/DEV1"), subscribed.toSet())
        assertTrue(service.mqttClient.isConnected)
    }

    @Test
    fun uploadLogMessagePostsZippedLog() {
        val log = File(app.filesDir, "logs/sdk.log")
        ReadCardManager.builder(app).buildOpenLog(true, log.path)
        val posted = CopyOnWriteArrayList<ByteArray>()
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0).apply {
            createContext("/Visitor/webapi/file/uploadFile") { ex ->
                posted += ex.requestBody.readBytes()
                ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("ok".toByteArray()) }
            }
            start()
        }
        startBroker()
        startService()
        await { subscribed.size == 2 }
        publish("csht/device/uploadLogFile/DEV1", "{}")
        await { posted.isNotEmpty() }
        val body = posted[0]
        val text = String(body, Charsets.ISO_8859_1)
        assertTrue(text.contains("name=\"file\"; filename=\"") && text.contains("_DEV1.zip\""))
        val zipStart = text.indexOf("PK\u0003\u0004")
        val zip = ZipInputStream(ByteArrayInputStream(body, zipStart, body.size - zipStart))
        assertEquals("sdk.log", zip.nextEntry!!.name)
        assertTrue(String(zip.readBytes()).contains("csht/device/uploadLogFile/DEV1"))
        ReadCardManager.builder(app).buildOpenLog(false, "")
    }

    @Test
    fun brokerDownIsRetriedWithoutBlocking() {
        val service = startService()
        await { service.handler.hasMessages(10) }
        assertFalse(service.mqttClient.isConnected)
        startBroker()
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)
        await { subscribed.size == 2 }
        assertTrue(service.mqttClient.isConnected)
    }
}
