// Common part of the serial device stand-ins (SerialCardReader, SamSerialModule): serves the device
// end of a SerialLink, handing the bytes received so far to handle(), which takes one whole command
// at a time and answers it.
package stubs.serial;

import java.io.IOException;
import java.util.Arrays;

abstract class SerialDevice {
    private final SerialLink link;

    SerialDevice(SerialLink link) {
        this.link = link;
    }

    /** Starts serving; a subclass calls it last in its constructor. */
    final void start() {
        Thread t = new Thread(this::serve, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    /** Answers the command at the start of in: the count of bytes it took, 0 while it is incomplete. */
    abstract int handle(byte[] in);

    private void serve() {
        byte[] in = new byte[0], chunk = new byte[2048];
        try {
            for (int n; (n = link.deviceEnd.read(chunk)) >= 0; ) {
                in = Arrays.copyOf(in, in.length + n);
                System.arraycopy(chunk, 0, in, in.length - n, n);
                for (int used; in.length > 0 && (used = handle(in)) > 0; ) {
                    in = Arrays.copyOfRange(in, used, in.length);
                }
            }
        } catch (IOException hungUp) {
        }
    }

    void send(byte[] reply) {
        try {
            link.deviceEnd.write(reply);
        } catch (IOException hungUp) {
        }
    }

    /** reply written into a zeroed array of the given size (the plain reader's 60-byte replies). */
    static byte[] padded(int size, byte... reply) {
        return Arrays.copyOf(reply, size);
    }
}
