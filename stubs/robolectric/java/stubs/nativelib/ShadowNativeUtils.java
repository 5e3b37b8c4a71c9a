// Stand-in for the vendor's native libraries behind com.vallerex.jni.NativeUtils (libreinforce,
// the WLT photo codec, the serial port), which are not in the repository and cannot be had: a
// Robolectric shadow. The packer's class loader is a loader over the app's own classes, and
// getClass maps the factory ids to the reader classes of this tree. EncodeTea/DecodeTea pass the
// bytes through (the real key is hidden in the library); wltToBmp draws a placeholder picture.
package stubs.nativelib;

import android.content.Context;

import com.vallerex.jni.NativeUtils;

import dalvik.system.DexClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeUtils.class, isInAndroidSdk = false)
public class ShadowNativeUtils {
    /** Factory ids (NSdkFactory) to the reader classes. */
    private static final String[] READERS = {
        null,
        "com.vallerex.local.nfc.ReadCardNfc",
        "com.vallerex.local.nfc.passport.ReadCardNfcPassport",
        "com.vallerex.local.sam.usb.ReadCardSamUsb",
        "com.vallerex.local.usb.ReadCardUsb",
        "com.vallerex.local.usb.ReadCardUsb_TC",
        "com.vallerex.local.serialport.ReadCardSerialPort",
        "com.vallerex.local.ble.ReadCardBle2",
        null,
        "com.vallerex.local.usb_xzkj.ReadCardUsbXZKJ",
        "com.vallerex.local.sam.serialport.ReadCardSamSerialport",
    };

    @Implementation
    protected static void __staticInitializer__() {
        // The native libraries are not loaded: this shadow does their work.
    }

    @Implementation
    protected static DexClassLoader initCs(Context context, ClassLoader parentClassLoader, String optimizedDirectory) {
        return new DexClassLoader("", optimizedDirectory, null, parentClassLoader);
    }

    /** The reader class for a factory id, or null when the id has none or its class is not in the build. */
    @Implementation
    protected static Class<?> getClass(DexClassLoader classLoader, int id) {
        if (id < 0 || id >= READERS.length || READERS[id] == null) {
            return null;
        }
        try {
            return Class.forName(READERS[id], true, classLoader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The TEA key and scheme are the vendor library's: the bytes pass through unchanged. */
    @Implementation
    protected static byte[] EncodeTea(byte[] data) {
        return data;
    }

    @Implementation
    protected static byte[] DecodeTea(byte[] data) {
        return data;
    }

    /** No WLT codec: fills the 102x126 BGR buffer with a plain grey placeholder picture. */
    @Implementation
    protected static int wltToBmp(byte[] wltbuf, byte[] bgrbuf) {
        java.util.Arrays.fill(bgrbuf, (byte) 0xC0);
        return 1;
    }
}
