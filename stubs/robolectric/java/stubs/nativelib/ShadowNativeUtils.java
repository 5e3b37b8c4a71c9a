// Stand-in for the vendor's native libraries behind com.vallerex.jni.NativeUtils (libreinforce,
// the WLT photo codec, the serial port), which are not in the repository and cannot be had: a
// Robolectric shadow. The packer's class loader is a loader over the app's own classes, and
// getClass maps the factory ids to the reader classes of this tree. EncodeTea/DecodeTea pass the
// bytes through (the real key is hidden in the library); wltToBmp draws a placeholder picture.
// The serial port does real I/O on the device file (a tty; a socat pseudo-terminal in tests).
package stubs.nativelib;

import android.content.Context;

import com.vallerex.jni.NativeUtils;

import dalvik.system.DexClassLoader;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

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

    // ---- serial port: one open port at a time, as closeSerialport() takes no argument ----
    private static final Object PORT_LOCK = new Object();
    private static RandomAccessFile port;
    private static boolean pumping, hungUp;
    private static byte[] pending = new byte[0];

    /** Opens the device file for reading and writing; null when it cannot be opened. */
    @Implementation
    protected static FileDescriptor openSerialport(Context context, String dev, int speed, int flags) {
        try {
            RandomAccessFile f = new RandomAccessFile(dev, "rw");
            synchronized (PORT_LOCK) {
                port = f;
                pumping = false;
                hungUp = false;
                pending = new byte[0];
            }
            return f.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Waits up to {@code seconds} for buffer.length bytes: 0 when the buffer is filled; -2 when
     * time ran out (what did arrive is in the buffer and consumed); -1 when the port is not open
     * or the line hung up. The port is read from a helper thread that starts on the first call
     * (SamSerialPortManager reads its own streams and never calls this).
     */
    @Implementation
    protected static int readData(long seconds, byte[] buffer) {
        synchronized (PORT_LOCK) {
            if (port == null) return -1;
            if (!pumping) startPump(port);
            long end = System.currentTimeMillis() + seconds * 1000;
            try {
                for (long left; pending.length < buffer.length && !hungUp
                        && (left = end - System.currentTimeMillis()) > 0; ) {
                    PORT_LOCK.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            int n = Math.min(pending.length, buffer.length);
            System.arraycopy(pending, 0, buffer, 0, n);
            pending = Arrays.copyOfRange(pending, n, pending.length);
            return n == buffer.length ? 0 : hungUp ? -1 : -2;
        }
    }

    private static void startPump(RandomAccessFile f) {
        pumping = true;
        Thread t = new Thread(() -> {
            byte[] chunk = new byte[2048];
            while (true) {
                int n;
                try {
                    n = f.read(chunk);
                } catch (IOException e) {
                    n = -1;
                }
                synchronized (PORT_LOCK) {
                    if (port != f) return;
                    if (n < 0) {
                        hungUp = true;
                    } else {
                        byte[] more = Arrays.copyOf(pending, pending.length + n);
                        System.arraycopy(chunk, 0, more, pending.length, n);
                        pending = more;
                    }
                    PORT_LOCK.notifyAll();
                    if (hungUp) return;
                }
            }
        }, "serialPort-read");
        t.setDaemon(true);
        t.start();
    }

    /** Writes the bytes to the port: their count, or -1. */
    @Implementation
    protected static int writeData(byte[] data) {
        RandomAccessFile f;
        synchronized (PORT_LOCK) {
            f = port;
        }
        try {
            f.write(data);
            return data.length;
        } catch (IOException | NullPointerException e) {
            return -1;
        }
    }

    @Implementation
    protected static void closeSerialport() {
        synchronized (PORT_LOCK) {
            try {
                if (port != null) port.close();
            } catch (IOException ignored) {
            }
            port = null;
            PORT_LOCK.notifyAll();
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
