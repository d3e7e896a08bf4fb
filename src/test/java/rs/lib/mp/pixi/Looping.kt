package rs.lib.mp.pixi

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main Looper one task at a time (waiting for the worker thread between them) until [condition] holds.
 */
fun runUntil(condition: () -> Boolean) {
    // Ten-second cap; the final assert then fails the test instead of letting it hang.
    val end = System.currentTimeMillis() + 10000
    val looper = shadowOf(Looper.getMainLooper())
    while (!condition() && System.currentTimeMillis() < end) {
        // An idle looper means the awaited work is still on the worker thread, so sleep briefly
        // instead of spinning.
        if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
    }
    assertTrue("timed out", condition())
}

fun testRenderer(factory: (MpPixiRenderer) -> PixiStage = { PixiStage(it) }) = MpPixiRenderer(object : PixiStage.Factory {
    override fun create(renderer: MpPixiRenderer): PixiStage = factory(renderer)
})
