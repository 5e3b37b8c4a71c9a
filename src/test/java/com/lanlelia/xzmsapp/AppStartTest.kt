/*
 * Starts MainActivity under Robolectric with NFC hardware and the SDK's device-id provider in
 * place, then drives the nfc_reader method channel as Dart would through the engine's
 * DartExecutor. Each test checks one path: check following the adapter's enabled state, init
 * storing the read type and app id in Constant, start opening NfcActivity or failing when no
 * reader class can be loaded, and the reading screen's button closing it.
 */
package com.lanlelia.xzmsapp

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.widget.Button
import com.lanlelia.plugin.nfc_reader.NfcActivity
import com.lanlelia.plugin.nfc_reader.NfcUtils
import com.lanlelia.plugin.nfc_reader.R
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.DeviceIdUtil
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

/** The app's start and its plugin's method calls, the Dart side played through the engine's messenger. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Records how a channel call ended; every outcome sets done, so a test can tell a null success
     * from a call that never replied.
     */
    private class Answer : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false
        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; this.errorCode = errorCode }
        override fun notImplemented() { done = true; notImplemented = true }
    }

    /**
     * Declared before activity, so it runs first: Kotlin runs init blocks and property
     * initializers in source order.
     */
    init {
        // A phone with NFC hardware; the SDK's provider is created at process start, as Android does.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        Robolectric.setupContentProvider(DeviceIdUtil.CostomContentProvider::class.java)
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine.dartExecutor

    /**
     * Each call gets its own Answer; results are read right after callMethod, and only start is
     * checked after idling the looper.
     */
    private fun call(method: String, args: Any? = null) = Answer().also { dart.callMethod("nfc_reader", method, args, it) }

    @Test
    fun startRegistersPluginAndAnswersCheckFromTheAdapter() {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        adapter.setEnabled(true)
        assertEquals(true, call("check").value)
        adapter.setEnabled(false)
        assertEquals(false, call("check").value)
        assertTrue(call("unknown").notImplemented)
    }

    @Test
    fun initConfiguresSdkAndStartOpensTheReadingScreen() {
        // The static context reference left by an earlier test is cleared before init.
        ReadCardManager.contextWeakReference = WeakReference(null)
        assertTrue(call("init", "app-42").done)
        assertEquals(ReadCardType.NFC, Constant.READCARD_TYPE)
        assertEquals("app-42", Constant.APPID)
        val reply = call("start")
        // Idles the main looper so work start posts there runs before the reply and the launch are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reply.done && reply.errorCode == null)
        assertEquals(NfcActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun startWithoutReaderReportsInitFailure() {
        call("init", "app-42")
        // The packer's loader was never set up, so no reader class can be had.
        DeviceIdUtil.setDexClassLoader(null)
        DeviceIdUtil.setContext(null)
        assertEquals("1002", call("start").errorCode)
    }

    @Test
    fun nfcActivityButtonClosesTheScreen() {
        call("init", "app-42")
        val screen = Robolectric.buildActivity(NfcActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.button).performClick()
        assertTrue(screen.isFinishing)
        // init left a ReadCardManager on the NfcUtils singleton, and closing the screen does not
        // clear it.
        assertNotNull(NfcUtils.instance.readCardManager)
        assertFalse(activity.isFinishing)
    }
}
