package core

import android.os.Handler
import android.os.Looper

/**
 * Runs the callback after a delay that grows with each scheduleNext() through the given delays in
 * seconds, staying at the last one; reset() cancels a pending run and starts the delays over.
 */
class Repeater(private val callback: () -> Unit) {
    private var delays = intArrayOf(1)
    private var index = 0
    /**
     * Runs are posted to the creating thread's looper, or to the main looper when that thread has
     * none.
     */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val run = Runnable { callback() }

    fun setDelays(value: IntArray) {
        // This resets the delay steps but leaves a pending run in place. The array must not be
        // empty.
        delays = value
        index = 0
    }

    fun scheduleNext() {
        handler.removeCallbacks(run)
        // With delays [1, 5, 30], the runs come after 1, 5, 30, 30, ... seconds.
        handler.postDelayed(run, delays[index] * 1000L)
        if (index < delays.size - 1) index++
    }

    fun reset() {
        handler.removeCallbacks(run)
        index = 0
    }
}
