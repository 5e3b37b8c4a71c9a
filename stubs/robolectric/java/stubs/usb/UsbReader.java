// Stand-in for a card reader on the USB bus (no vendor part): the UsbDevice that UsbManager lists
// (vendor/product id, one interface with an IN and an OUT endpoint, permission granted), the reply
// queue that IN transfers read from, and the card on the reader's field. Subclasses answer the frames
// of one reader model (HidReader, XzkjReader, SamReader).
package stubs.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public abstract class UsbReader {
    private static final Map<String, UsbReader> ATTACHED = new ConcurrentHashMap<>();
    private static int nextAddress = 1;

    private final UsbDevice device;
    private final LinkedBlockingDeque<byte[]> replies = new LinkedBlockingDeque<>();
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    protected volatile Card card;

    /** interfaceClass: UsbConstants.USB_CLASS_*; endpointType: UsbConstants.USB_ENDPOINT_XFER_*. */
    protected UsbReader(int vendorId, int productId, int interfaceClass, int endpointType) {
        UsbInterface itf = new UsbInterface(0, 0, "reader", interfaceClass, 0, 0);
        itf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, endpointType, 64, 1),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, endpointType, 64, 1)});
        UsbConfiguration cfg = new UsbConfiguration(1, "reader", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{itf});
        String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "reader", "card reader", "1.0",
                new UsbConfiguration[]{cfg}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    static UsbReader attached(String deviceName) { return ATTACHED.get(deviceName); }

    static void detachAll() { ATTACHED.clear(); }

    public UsbDevice device() { return device; }

    /** Plugs the reader in, with the app's permission granted. */
    public UsbReader attach() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        ATTACHED.put(device.getDeviceName(), this);
        return this;
    }

    /** Unplugs the reader: it leaves the device list, its transfers fail, and the system broadcasts the detach. */
    public void detach() {
        shadowOf(usbManager()).removeUsbDevice(device);
        ATTACHED.remove(device.getDeviceName());
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Puts a card on the reader's field. */
    public void present(Card c) {
        card = c;
        cardPresented(c);
    }

    /** Takes the card off the field. */
    public void remove() { card = null; }

    /** Every OUT transfer received, in order. */
    public List<byte[]> received() { return received; }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    int out(byte[] data) {
        received.add(data);
        handle(data);
        return data.length;
    }

    /** Waits up to the timeout for the next reply (0 or less: as long as it takes); like a native transfer, not cut short by interrupts. */
    int in(byte[] buffer, int offset, int length, int timeout) {
        boolean interrupted = false;
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        byte[] r = null;
        while (true) {
            try {
                r = timeout > 0 ? replies.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS) : replies.take();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        if (r == null) return -1;
        int n = Math.min(length, r.length);
        System.arraycopy(r, 0, buffer, offset, n);
        return n;
    }

    protected void reply(byte[] report) { replies.add(report); }

    protected void clearReplies() { replies.clear(); }

    /** Answers one OUT transfer. */
    protected abstract void handle(byte[] frame);

    /** Called when a card is put on the field. */
    protected void cardPresented(Card c) { }
}
