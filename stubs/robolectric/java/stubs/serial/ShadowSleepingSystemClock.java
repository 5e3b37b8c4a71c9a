// Stand-in for a device's SystemClock.sleep, which waits: Robolectric's only moves its clock on.
// ReadCardSerialPort posts an IC card's id to the main thread and sleeps 50 ms before the next
// search clears it; with no real wait the id is gone before the message is handled. Applied with
// @Config(shadows = ...) by the serial tests.
package stubs.serial;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(ms);
    }
}
