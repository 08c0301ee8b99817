/*
 * Polls a condition for tests: each round drains the Robolectric main looper, checks the
 * condition, fails the test once the deadline has passed, and otherwise sleeps 20 ms.
 */
package testsupport;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until a condition holds: network and recorder answers arrive from other threads. */
public class Wait {
    public static void until(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Each later sleep then throws at once, so the loop
                // keeps polling without pause until the condition holds or time runs out.
                Thread.currentThread().interrupt();
            }
        }
    }
}
