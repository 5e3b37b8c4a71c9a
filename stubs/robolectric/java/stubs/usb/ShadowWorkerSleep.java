// Stand-in for the passing of time on a device, as the USB readers' worker threads see it: a
// Robolectric shadow of android.os.SystemClock. On a device the main thread runs what a worker posts
// while the worker sleeps (ReadCardUsb posts a card to the main thread and clears it 50 ms later);
// here a worker's sleep first lets the main looper (run by the test) reach what was posted before it,
// then waits for real, not woken by interrupts, as SystemClock.sleep is not; then it moves
// Robolectric's clock on. On the main thread it only moves the clock, as Robolectric's own does.
package stubs.usb;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(SystemClock.class)
public class ShadowWorkerSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        Looper main = Looper.getMainLooper();
        if (main != null && main.getThread() != Thread.currentThread()) {
            boolean interrupted = false;
            CountDownLatch caughtUp = new CountDownLatch(1);
            new Handler(main).post(caughtUp::countDown);
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
            while (true) {
                try {
                    caughtUp.await(2, TimeUnit.SECONDS);
                    long left = end - System.nanoTime();
                    if (left > 0) Thread.sleep(TimeUnit.NANOSECONDS.toMillis(left) + 1);
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
