/*
 * Plays the app's full NFC reading path under Robolectric: the Dart side calls the nfc_reader
 * channel with check, init and start, the reading screen that start launches is built from
 * MainActivity's next intent, and an ID card tag is dispatched to it. A local decode server stands
 * behind the SDK, and each test looks for one outcome. With the server up, that is the success
 * call the app sends back to Dart with the card's fields; with nothing listening, it is the
 * failure toast and the retry logs. openReadingScreen must run first, as it sets dart and fills
 * answers.
 */
package com.lanlelia.plugin.nfc_reader

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.lanlelia.xzmsapp.MainActivity
import com.vallerex.net.SocketManager
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.DeviceIdUtil
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.nfc.IdCard
import stubs.nfc.NfcService
import stubs.server.DecodeServer
import stubs.server.IdCardHolder
import java.lang.ref.WeakReference
import java.net.ServerSocket

/** The app's reading job: Dart's "check", "init", "start", then an ID card held to NfcActivity. */
@RunWith(RobolectricTestRunner::class)
class NfcAppReadTest {
    private val server = DecodeServer.start()
    /**
     * Sex "1" and nation "01" are checked below as "男" and "汉", the latter being NationDeal's code
     * 1.
     */
    private val holder = IdCardHolder("赵子龙", "1", "01", "19780915", "河北省石家庄市正定县常山路6号", "130123197809150016",
        "正定县公安局", "20180920", "20380920")
    private val answers = mutableListOf<Any?>()
    /**
     * Each reply is appended in call order, errors and notImplemented as marker strings, so one
     * list comparison checks all three setup calls.
     */
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error $errorCode" }
        override fun notImplemented() { answers += "notImplemented" }
    }
    private lateinit var dart: DartExecutor

    @After
    fun stopServer() = server.close()

    /** Starts the app against the server at [port] and plays Dart up to the open reading screen. */
    private fun openReadingScreen(port: Int): ActivityController<NfcActivity> {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        Robolectric.setupContentProvider(DeviceIdUtil.CostomContentProvider::class.java, "com.lanlelia.xzmsapp.deviceid")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true)
        dart = main.flutterEngine.dartExecutor
        // Drops these two entries from SocketManager's address pool before the local server's
        // address is added below.
        SocketManager.removeIpAndPort("primary.server.example", 9999)
        SocketManager.removeIpAndPort("backup.server.example", 9999)
        // The SDK's context reference is static and outlives each test's activity, so it is
        // cleared before builder(main).
        ReadCardManager.contextWeakReference = WeakReference(null)
        ReadCardManager.builder(main).buildIpAndPort("127.0.0.1", port)
        for ((method, arg) in listOf("check" to null, "init" to "app-demo", "start" to null)) {
            dart.callMethod("nfc_reader", method, arg, result)
        }
        // check answers true because the adapter was enabled above; init and start answer null.
        assertEquals(listOf(true, null, null), answers)
        return Robolectric.buildActivity(NfcActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /**
     * Polls done every 5 ms, idling the main looper between polls so work posted back from reader
     * threads runs; after 9 s check throws IllegalStateException.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 9000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun idCardRead_reachesDartWithTheCardsFieldsAndClosesTheScreen() {
        val screen = openReadingScreen(server.port())
        val card = IdCard.of(holder)
        NfcService.dispatch(screen, card.tag())
        idleUntil { dart.receivedCalls.any { it.method == "success" } }
        val fields = dart.receivedCalls.single { it.method == "success" }.arguments as Map<*, *>
        assertEquals(listOf(holder.name, holder.id, "男", "汉", holder.address, holder.birth, holder.end),
            listOf("name", "id", "sex", "nation", "address", "birthday", "endDate").map { fields[it] })
        // uuid is the card UID as uppercase two-digit hex, e.g. bytes 0x0A, 0xFF give "0AFF".
        assertEquals(card.uid.joinToString("") { "%02X".format(it) }, fields["uuid"])
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun serverUnreachable_retriesThenShowsTheFailureToast() {
        // Binds a free port and releases it at once, so nothing listens there when the SDK
        // connects.
        val deadPort = ServerSocket(0).use { it.localPort }
        val screen = openReadingScreen(deadPort)
        NfcService.dispatch(screen, IdCard.of(holder).tag())
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error:解码失败", ShadowToast.getTextOfLatestToast())
        assertEquals(4, ShadowLog.getLogsForTag("NFC_READER").count { it.msg.endsWith("msg:服务连接失败,重试中") })
        assertFalse(screen.get().isFinishing)
        assertTrue(dart.receivedCalls.isEmpty())
    }
}
