/*
 * Runs against two loopback ports: live, which keeps listening, and deadPort, which nothing
 * listens on. SocketManager's pool is shared between tests, so setUp empties it and drops the
 * context reference. Two tests open a socket that the server then closes, and check which listener
 * callback fires. The others check that a failed primary moves the next open to the standby, and
 * that PingService marks pool entries by whether they answer.
 */
package com.vallerex.net

import com.vallerex.cache.SpManager
import com.vallerex.listener.SocketDataListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.service.PingService
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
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

/** The builder's decode-server settings and the PingService heartbeat over SocketManager's pool. */
@RunWith(RobolectricTestRunner::class)
class ServerPoolTest {
    /**
     * The backlog lets SocketOpen's connect finish before openDropped calls accept.
     */
    private val live = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    /**
     * Binds a free port and closes it at once, so a connect there is refused.
     */
    private val deadPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @Before
    fun setUp() {
        // Copies the pool first, because removing entries while iterating it would change the list
        // under the loop.
        SocketManager.getIpPortPool().toList().forEach { SocketManager.removeIpAndPort(it.ip, it.port) }
        ReadCardManager.contextWeakReference = WeakReference(null)
    }

    @After
    fun tearDown() = live.close()

    private val errors = mutableListOf<String>()

    /** SocketManager's socket to the live server, whose side then drops it (reset: at once, unsent data lost). */
    private fun openDropped(reset: Boolean) {
        ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildIpAndPort("127.0.0.1", live.localPort)
        SocketManager.SocketOpen(object : SocketDataListener {
            override fun onSocketOK() {}
            override fun onSocketError(errorCode: Int) { errors += "open" }
            override fun onSocketReadError() { errors += "read" }
            override fun onSocketWriteError() { errors += "write" }
        })
        // Accept takes the server side of SocketManager's queued connection. SO_LINGER 0 makes
        // close send a reset; without it, close ends the stream in order.
        live.accept().apply { if (reset) setSoLinger(true, 0) }.close()
    }

    @Test
    fun closedByServerIsAReadError() {
        openDropped(reset = false)
        // After an orderly close the client reads end of stream, so socketReadMsg gives null and
        // only a read error is recorded.
        assertNull(SocketManager.socketReadMsg("BBB2"))
        SocketManager.SocketClose()
        assertEquals(listOf("read"), errors)
    }

    @Test
    fun droppedByServerIsAWriteError() {
        openDropped(reset = true)
        SocketManager.SocketWriteMsg("{}")
        SocketManager.SocketClose()
        assertEquals(listOf("write"), errors)
    }

    @Test
    fun primaryFailureSwitchesToStandby() {
        // The pool becomes deadPort as primary, then live as standby. Port 1 is added and removed
        // again, which the next assert confirms by order and content.
        ReadCardManager.builder(RuntimeEnvironment.getApplication())
            .buildIpAndPort("127.0.0.1", deadPort)
            .buildStandbyIpAndPort("127.0.0.1", live.localPort)
            .buildStandbyIpAndPort("127.0.0.1", 1)
            .buildRemoveIpAndPort("127.0.0.1", 1)
        assertEquals(listOf(deadPort, live.localPort), SocketManager.getIpPortPool().map { it.port })
        val events = mutableListOf<String>()
        val listener = object : SocketDataListener {
            override fun onSocketOK() { events += "ok" }
            override fun onSocketError(errorCode: Int) { events += "error" }
            override fun onSocketReadError() {}
            override fun onSocketWriteError() {}
        }
        SocketManager.SocketOpen(listener)
        // The first open fails on deadPort and reports an error, and the stored port has already
        // moved to the standby. So the second open connects to live and reports ok.
        assertEquals(live.localPort, SpManager.servicePort)
        SocketManager.SocketOpen(listener)
        assertEquals(listOf("error", "ok"), events)
        SocketManager.SocketClose()
    }

    @Test
    fun pingServiceMarksServersByReachability() {
        SocketManager.addIpAndPort("127.0.0.1", deadPort)
        SocketManager.addIpAndPort("127.0.0.1", live.localPort)
        // Starting the live entry as unusable means the test passes only if PingService sets it
        // usable itself.
        SocketManager.setCanUseByIpAndPort(false, "127.0.0.1", live.localPort)
        val service = Robolectric.buildService(PingService::class.java).create().startCommand(0, 1)
        // Exactly two entries remain, in insertion order. The loop below re-reads these same
        // entries' flags.
        val (dead, up) = SocketManager.getIpPortPool()
        val end = System.currentTimeMillis() + 5000
        while ((dead.isCanUse || !up.isCanUse) && System.currentTimeMillis() < end) Thread.sleep(20)
        service.destroy()
        assertFalse(dead.isCanUse)
        assertTrue(up.isCanUse)
    }
}
