package example

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import com.lanlelia.plugin.nfc_reader.NfcActivity
import com.lanlelia.xzmsapp.MainActivity
import com.vallerex.net.SocketManager
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.DeviceIdUtil
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.nfc.IdCard
import stubs.nfc.NfcService
import stubs.server.DecodeServer
import stubs.server.IdCardHolder
import java.lang.ref.WeakReference
import kotlin.system.exitProcess

/**
 * The README's example: the whole app under Robolectric. MainActivity starts (Flutter's host registers
 * the plugin); the Dart side is played here: "check", "init", "start"; the reading screen NfcActivity
 * opens; a stand-in ID card is held to the phone (Android's NFC service hands its tag to the screen);
 * the SDK reads it through the decode server stand-in; the map that reaches Dart with "success" is
 * printed, and the screen closes.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    private fun reply() = object : MethodChannel.Result {
        override fun success(result: Any?) = println("  -> $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("  -> error $errorCode $errorMessage")
        override fun notImplemented() = println("  -> not implemented")
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The phone: NFC hardware, an Android id; the SDK's provider created at process start, as Android does.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2a9c41e07b3d68")
        Robolectric.setupContentProvider(DeviceIdUtil.CostomContentProvider::class.java, "com.lanlelia.xzmsapp.deviceid")
        DecodeServer.start().use { server ->
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true)
            val dart = main.flutterEngine.dartExecutor
            // The SDK's settings point at the decode server on this machine only.
            SocketManager.removeIpAndPort("primary.server.example", 9999)
            SocketManager.removeIpAndPort("backup.server.example", 9999)
            ReadCardManager.contextWeakReference = WeakReference(null)
            ReadCardManager.builder(main).buildIpAndPort("127.0.0.1", server.port())

            println("Dart: check"); dart.callMethod("nfc_reader", "check", null, reply())
            println("Dart: init"); dart.callMethod("nfc_reader", "init", "example-app", reply())
            println("Dart: start"); dart.callMethod("nfc_reader", "start", null, reply())
            val screen = Robolectric.buildActivity(NfcActivity::class.java, shadowOf(main).nextStartedActivity).setup()
            println("Screen: ${screen.get().javaClass.simpleName} open")

            val holder = IdCardHolder("王建国", "1", "01", "19850612", "北京市海淀区中关村大街27号", "110108198506120035",
                "北京市公安局海淀分局", "20150620", "20350620")
            println("Card: ID card of ${holder.name} held to the phone")
            NfcService.dispatch(screen, IdCard.of(holder).tag())
            val end = System.currentTimeMillis() + 10_000
            while (dart.receivedCalls.none { it.method == "success" } && System.currentTimeMillis() < end) {
                Thread.sleep(5)
                shadowOf(Looper.getMainLooper()).idle()
            }
            val success = dart.receivedCalls.firstOrNull { it.method == "success" }
                ?: throw AssertionError("no \"success\" reached Dart")
            println("Dart received \"success\":")
            (success.arguments as Map<*, *>).forEach { (k, v) -> println("  $k = $v") }
            println("Screen closing: ${screen.get().isFinishing}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
