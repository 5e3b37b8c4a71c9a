// Stand-in for the serial cable between the device and a reader board: a real serial link on this
// machine, a pseudo-terminal pair made by socat (Debian package socat). The SDK opens sdkPath (a
// tty, through buildSerialPort or readCardInit(File, baudrate)); a device stand-in serves the other
// end. close() cuts the link: socat ends and both ttys hang up.
package stubs.serial;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public final class SerialLink implements Closeable {
    private final Process socat;
    private final File dir;
    public final String sdkPath;
    final RandomAccessFile deviceEnd;

    public SerialLink() throws IOException {
        dir = Files.createTempDirectory("serial").toFile();
        sdkPath = new File(dir, "ttyS0").getPath();
        String devicePath = new File(dir, "reader").getPath();
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + sdkPath, "pty,rawer,link=" + devicePath)
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        long end = System.currentTimeMillis() + 5000;
        while (!(new File(sdkPath).exists() && new File(devicePath).exists())) {
            if (!socat.isAlive() || System.currentTimeMillis() > end) {
                close();
                throw new IOException("socat made no pseudo-terminal pair");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        deviceEnd = new RandomAccessFile(devicePath, "rw");
    }

    @Override
    public void close() {
        socat.destroy();
        try {
            socat.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
        dir.delete();
    }
}
