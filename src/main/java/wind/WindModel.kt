package wind

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import time.Timer
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The wind in a landscape's context: while it plays, its gust rises and falls around 1 as time goes by.
 */
class WindModel {
    private var context: LandscapeContext? = null
    private var play = false
    private var time = 0L
    private val timer = Timer(TICK_MS)

    /**
     * The wind's strength as a part of its mean, between 0.5 and 1.5.
     */
    var gust = 1f
        private set

    private val tickListener = EventListener<Event> {
        // Time counts only running ticks, so a pause freezes the wave where it is.
        time += TICK_MS
        // One swing takes 6π s, about 18.8 s; gust peaks at 1.5 near 4.7 s.
        gust = 1f + 0.5f * kotlin.math.sin(time / 3000.0).toFloat()
    }

    init {
        timer.onTick.add(tickListener)
    }

    fun setContext(value: LandscapeContext?) {
        context = value
    }

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        play = value
        // Stopping keeps gust and time as they are.
        timer.setRunning(value)
    }

    /**
     * Stops the wind and lets go of its context.
     */
    fun dispose() {
        timer.stop()
        // Without this listener, ticks no longer change gust.
        timer.onTick.remove(tickListener)
        context = null
    }

    companion object {
        private const val TICK_MS = 100L
    }
}
