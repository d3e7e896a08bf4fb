/*
 * Drives MovieClipPlayer over a four-frame FrameAnimation by idling the main Looper, and checks
 * which frame is shown and how many times the listener is called. tick also checks that the clip's
 * texture region follows its frame index.
 */
package rs.lib.mp.pixi

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MovieClipPlayerTest {
    private val atlas = BmpTextureAtlas()
    private val clip = FrameAnimation(Array(4) { SubTexture(Texture(atlas), Rectangle(it * 10f, 0f, 10f, 10f)) })
    private val player = MovieClipPlayer(clip)
    private var notified = 0

    /** Runs the player's timer for n ticks of ms each and returns the 1-based frame shown. */
    private fun tick(n: Int = 1, ms: Long = 33): Int {
        repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }
        // The texture of frame i sits at x 10i, so the region's x must equal frameIndex mod 4
        // times 10.
        assertEquals(clip.frameIndex % 4 * 10f, clip.requireTextureRegion().region.x, 0f)
        return clip.frameIndex + 1
    }

    @Test
    fun playsForwardLoopsReversesAndStopsAtTheEnd() {
        clip.gotoFrame(6)
        // Index 6 modulo 4 is 2, so the clip shows the third texture, at x 20.
        assertEquals(20f, clip.requireTextureRegion().region.x, 0f)
        player.listener = MovieClipPlayer.MovieClipPlayerListener { notified++ }
        player.setStartFrame(1)
        player.setPlaying(true)
        assertEquals(2, tick())
        assertEquals(4, tick(2))
        // Without looping, reaching frame 4 calls the listener once; three more ticks stay on
        // frame 4 and bring the count to 2.
        assertEquals(1, notified)
        assertEquals(4, tick(3))
        assertEquals(2, notified)

        player.setLoopPlayback(true)
        player.setPlaying(true)
        assertEquals(2, tick())
        player.setForward(false)
        assertEquals(1, tick())
        assertEquals(3, tick())
        // Looping and then reversing brings the listener count to 5.
        assertEquals(5, notified)

        player.setPlaying(false)
        player.setEndFrame(3)
        player.setStartFrame(2)
        player.setForward(true)
        player.setFrameRate(10)
        player.setPlaying(true)
        // At 10 frames per second a frame lasts 100 ms: 99 ms keeps frame 2, one more millisecond
        // moves to 3, and a further 100 ms stays on 3.
        assertEquals(2, tick(ms = 99))
        assertEquals(3, tick(ms = 1))
        assertEquals(3, tick(ms = 100))
    }
}
