// Stand-in for the USB transfers of a plugged-in card reader: a Robolectric shadow of
// android.hardware.usb.UsbDeviceConnection whose bulkTransfer hands OUT transfers to the simulated
// reader (UsbReader) attached under the connection's device and fills IN transfers from its replies
// (Robolectric's own shadow only writes into a pipe); after close it transfers nothing. Claiming
// interfaces stays Robolectric's.
package stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection real;
    private volatile boolean closed;

    /** A closed connection transfers nothing, as on a device. */
    @Implementation
    protected void close() { closed = true; }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** -1 when the connection is closed, the reader is unplugged or the endpoint is missing, as a failed transfer. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        UsbReader reader = device == null ? null : UsbReader.attached(device.getDeviceName());
        if (closed || reader == null || endpoint == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return reader.out(Arrays.copyOfRange(buffer, offset, offset + length));
        }
        return reader.in(buffer, offset, length, timeout);
    }

    @Resetter
    public static void reset() {
        UsbReader.detachAll();
    }
}
