/*
 * Checks that Throttle sends the first value at once, then only the newest value each 100 ms, and
 * that cancel drops whatever is still pending.
 */
package net.torvoria.control

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThrottleTest {
    private val out = mutableListOf<Int>()
    private val t = Throttle<Int>(CoroutineScope(Dispatchers.Main.immediate), 100L) { out += it }
    /**
     * This advances the main looper's virtual clock and runs any tasks that fall due, so the test
     * never waits in real time.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun firstGoesAtOnceThenTheNewestPerInterval() {
        t.submit(1); t.submit(2); t.submit(3)
        assertEquals(listOf(1), out)
        pass(60); assertEquals(listOf(1), out)
        // After 110 ms the 100 ms interval has ended, so the newest pending value, 3, is sent and
        // 2 is dropped.
        pass(50); assertEquals(listOf(1, 3), out)
        pass(200); t.submit(4)
        assertEquals(listOf(1, 3, 4), out)
    }

    @Test fun cancelDropsWhatIsPending() {
        t.submit(1); t.submit(2); t.cancel()
        pass(300)
        assertEquals(listOf(1), out)
        t.submit(5); pass(150)
        assertEquals(listOf(1, 5), out)
    }
}
