package time

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Ticks every [delay] ms through [onTick], on the thread that started it, [repeatCount] times (0: until stopped).
 */
class Timer(private var delay: Long, private val repeatCount: Int = 0) {
    val onTick = Signal<Event>()
    private var handler: Handler? = null
    private var running = false
    private var count = 0
    private var lastTickTime = 0L
    private var deltaMs = 0L
    private var playing = true
    private var heldMs = 0L

    private val tickRunnable = object : Runnable {
        override fun run() {
            if (!running) return
            count++
            val now = SystemClock.uptimeMillis()
            deltaMs = now - lastTickTime
            lastTickTime = now
            // With repeatCount 3 the timer stops on the third tick, before listeners run, so they
            // see it stopped.
            if (repeatCount != 0 && count >= repeatCount) {
                running = false
            } else {
                // The next tick is posted before listeners run; a stop() in a listener removes it.
                handler?.postDelayed(this, delay)
            }
            onTick.dispatch(Event("tick"))
        }
    }

    fun isRunning(): Boolean = running

    /**
     * The time from the previous tick (or the start) to the last one, in ms.
     */
    fun getDeltaMs(): Long = deltaMs

    fun start() {
        if (running) return
        running = true
        lastTickTime = SystemClock.uptimeMillis()
        val h = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        handler = h
        heldMs = 0
        // Started while not playing, no tick is posted until setPlaying(true); heldMs 0 gives a
        // full delay then.
        if (playing) h.postDelayed(tickRunnable, delay)
    }

    fun stop() {
        if (!running) return
        running = false
        handler?.removeCallbacks(tickRunnable)
    }

    fun setRunning(value: Boolean) {
        if (value) start() else stop()
    }

    /**
     * While not playing, a running timer holds: the time left to its next tick waits until it plays again.
     */
    fun setPlaying(value: Boolean) {
        if (value == playing) return
        playing = value
        val h = handler ?: return
        if (!running) return
        val now = SystemClock.uptimeMillis()
        if (!value) {
            h.removeCallbacks(tickRunnable)
            // Delay 1000, held 300 ms after the last tick: the next tick comes 700 ms after
            // playing again.
            heldMs = now - lastTickTime
            return
        }
        // Shifts the last tick so getDeltaMs leaves out the time held.
        lastTickTime = now - heldMs
        h.postDelayed(tickRunnable, (delay - heldMs).coerceAtLeast(0))
    }

    /**
     * Counts the ticks from zero again.
     */
    fun reset() {
        // A running timer restarts, so its next tick is a full delay away.
        count = 0
        if (running) {
            stop()
            start()
        }
    }

    fun setDelay(value: Long) {
        // Takes effect from the next tick posted.
        delay = value
    }

    /**
     * A number unique to this timer, for logs.
     */
    val uin: Long = nextUin++

    companion object {
        private var nextUin = 1L
    }
}
