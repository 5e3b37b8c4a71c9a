package com.vallerex.local.usb

import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ReadCardParent
import com.vallerex.net.SocketManager
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.DeviceIdUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.DecodeServer
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Records what the SDK reports. */
class Events : ReadCardListener {
    val states = CopyOnWriteArrayList<Pair<Int, String?>>()
    val icCards = CopyOnWriteArrayList<Pair<String?, Int>>()
    val idCards = CopyOnWriteArrayList<IdCardData>()
    override fun onReadCardState(cardType: Int, text: String?) { states += cardType to text }
    override fun onReadIDCardSuccess(result: IdCardData) { idCards += result }
    override fun onReadICCardSuccess(cardNumber: String?, cardType: Int) { icCards += cardNumber to cardType }

    /** Runs the main looper until the condition holds (at most 8 s). */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("no $what; states: $states")
            Thread.sleep(2)
        }
    }
}

/** Builds the SDK for a reader type on a fresh application and runs readCardInit; returns the init code. */
fun initUsbSdk(type: ReadCardType, vararg scan: EnableCardScanType, server: DecodeServer? = null): Pair<ReadCardOutMethod, Int?> {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(DeviceIdUtil.CostomContentProvider::class.java) // as at app start
    ReadCardManager.contextWeakReference = WeakReference(null)
    Constant.OPEN_USB = false
    runCatching { BoardCastUtils.unRegistUsb(app) } // the receiver flag outlives the previous test's application
    val codes = LinkedBlockingQueue<Int>()
    SocketManager.removeIpAndPort("primary.server.example", 9999) // nothing outside loopback
    SocketManager.removeIpAndPort("backup.server.example", 9999)
    val sdk = ReadCardManager.builder(app).buildAppId("app1").buildReadCardType(type).buildOpenSound(true)
        .buildEnableCardScanType(*scan).buildDecodeImageType(DecodeImageType.LOCAL_DECODE)
        .buildIpAndPort("127.0.0.1", server?.port() ?: 1).buildCreate()
    sdk.readCardInit(object : InitListener {
        override fun onResponse(code: Int, msg: String) { codes += code }
    })
    return sdk to codes.poll(5, TimeUnit.SECONDS)
}

/**
 * Stops reading and waits for the reader's last task, so that no task of one test reads the next test's reader.
 * ReadCardUsb_TC keeps its own private executor, and init's usbOpenReadCard may queue a task there that readCardStop does not cancel.
 */
fun stopReading(sdk: ReadCardOutMethod?) {
    sdk?.readCardStop()
    val reader = sdk?.getNSdk() ?: return
    runCatching {
        val executor = (reader as? ReadCardParent)?.executor
            ?: reader.javaClass.getDeclaredField("executor").apply { isAccessible = true }.get(reader) as ExecutorService
        executor.submit {}.get(5, TimeUnit.SECONDS)
    }
}
