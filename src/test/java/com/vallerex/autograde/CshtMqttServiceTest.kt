package com.vallerex.autograde

import android.os.Looper
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import io.moquette.interception.messages.InterceptSubscribeMessage
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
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
    private val broker = Server()
    private val subscribed = CopyOnWriteArrayList<String>()
    private val published = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        val props = Properties()
        props["host"] = "127.0.0.1"; props["port"] = "0"; props["websocket_port"] = "disabled"
        props["persistence_enabled"] = "false"; props["telemetry_enabled"] = "false"
        broker.startServer(MemoryConfig(props), listOf(object : AbstractInterceptHandler() {
            override fun getID() = "test"
            override fun onSessionLoopError(error: Throwable) {}
            override fun onSubscribe(msg: InterceptSubscribeMessage) { subscribed += msg.topicFilter }
            override fun onPublish(msg: InterceptPublishMessage) {
                published += msg.topicName + "=" + msg.payload.toString(Charsets.UTF_8)
                super.onPublish(msg)
            }
        }))
        MmkvManager.init(RuntimeEnvironment.getApplication())
        SpManager.mqttIp = "127.0.0.1"
        SpManager.mqttPort = broker.port
        SpManager.deviceId = "DEV1"
        SpManager.hardwareNumber = "HW1"
    }

    @After
    fun tearDown() = broker.stopServer()

    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    @Test
    fun connectsSubscribesAndSendsHeartbeat() {
        val service = Robolectric.buildService(CshtMqttService::class.java).create().startCommand(0, 1).get()
        await { published.isNotEmpty() && subscribed.size == 2 }
        assertEquals(listOf("mqtt/android/sdk/heartbeat/DEV1=DEV1"), published)
        assertEquals(setOf("csht/readcard/autograde/HW1", "csht/device/uploadLogFile/DEV1"), subscribed.toSet())
        assertTrue(service.mqttClient.isConnected)
    }
}
