package yo.lib.mp.gl.landscape.context.thunder

import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Signal
import kotlin.random.Random

/**
 * The thunder of the landscape's weather. A bolt is told through its start, its flash's start and finish, and its
 * finish, on the thread that struck it. While the weather has thunder and the landscape plays, bolts strike by
 * themselves at a random place, [MIN_PAUSE_MS] to [MAX_PAUSE_MS] apart.
 */
class ThunderContext {
    val onBoltStart = Signal<ThunderboltEvent>()
    val onBoltFlashStart = Signal<ThunderboltEvent>()
    val onBoltFlashFinish = Signal<ThunderboltEvent>()
    val onBoltFinish = Signal<ThunderboltEvent>()
    private var boltCount = 0
    private var thunder = false
    private var play = false
    /**
     * Posts run on the creating thread's looper, or on the main one when it has none.
     */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val nextStrike = object : Runnable {
        override fun run() {
            // x is uniform from -1 to 1.
            strike(Random.nextFloat() * 2 - 1)
            // The next strike is planned after this one, so pauses chain while thunder plays.
            scheduleStrike()
        }
    }

    fun setThunder(value: Boolean) {
        if (thunder == value) return
        thunder = value
        update()
    }

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        update()
    }

    private fun update() {
        // Any planned strike is dropped first, so a toggle never leaves two pending.
        handler.removeCallbacks(nextStrike)
        if (thunder && play) scheduleStrike()
    }

    private fun scheduleStrike() {
        // A pause from 2000 ms up to, not including, 6000 ms.
        handler.postDelayed(nextStrike, Random.nextLong(MIN_PAUSE_MS, MAX_PAUSE_MS))
    }

    /**
     * Strikes a bolt at [x] (-1 to 1): it flashes after [FLASH_DELAY_MS] for [FLASH_MS], and is over [FINISH_MS]
     * after its start.
     */
    fun strike(x: Float): Thunderbolt {
        // Ids count up from bolt1 in each context.
        val event = ThunderboltEvent(Thunderbolt("bolt" + ++boltCount, x))
        // The phases post to the caller's looper; setPlay(false) does not cancel them.
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        onBoltStart.dispatch(event)
        handler.postDelayed({ onBoltFlashStart.dispatch(event) }, FLASH_DELAY_MS)
        handler.postDelayed({ onBoltFlashFinish.dispatch(event) }, FLASH_DELAY_MS + FLASH_MS)
        // Finishes at 500 ms, after the flash ends at 250 ms.
        handler.postDelayed({ onBoltFinish.dispatch(event) }, FINISH_MS)
        return event.getBolt()
    }

    companion object {
        const val FLASH_DELAY_MS = 100L
        const val FLASH_MS = 150L
        const val FINISH_MS = 500L
        const val MIN_PAUSE_MS = 2000L
        const val MAX_PAUSE_MS = 6000L
    }
}
