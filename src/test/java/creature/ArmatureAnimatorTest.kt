/*
 * Drives an ArmatureAnimator over a CreatureBody of two armatures and counts loop-complete
 * notifications while play is toggled and the animator is released. Time advances by idling the
 * Robolectric main Looper, so the counts depend on the animation lengths given to each Armature.
 */
package creature

import android.os.Looper
import dragonBones.Armature
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.creature.CreatureBody

@RunWith(RobolectricTestRunner::class)
class ArmatureAnimatorTest {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun playsNamedAnimationsOnTheProfileArmatureAndTellsEachOfItsLoops() {
        val profile = Armature("Profile", mapOf("run" to 0.25f, "walk" to 0.5f))
        val body = CreatureBody(listOf(Armature("Front", mapOf("walk" to 0.1f)), profile))
        val animator = ArmatureAnimator(DisplayObjectContainer(), body)
        var loops = 0
        animator.getOnLoopComplete().add { loops++ }
        animator.selectProfile("side")
        // Selecting side and then front still leaves only the Profile armature's display in the
        // body.
        animator.selectProfile("front")
        assertSame(profile.display, body.children.single())

        animator.playAnimation(0, "run", true, false, 0f, 1f)
        animator.setPlay(true)
        idle(1100)
        // The run animation has length 0.25 in the Profile armature, so 1100 ms holds four whole
        // loops, and with play off the count does not move.
        assertEquals(4, loops)
        animator.setPlay(false)
        idle(1100)
        assertEquals(4, loops)
        animator.playAnimation(0, "walk", true, true, 0.2f, 2f)
        animator.setPlay(true)
        idle(1100)
        // The walk animation adds two more loops over the same 1100 ms.
        assertEquals(6, loops)
        animator.release()
        idle(1100)
        // Once released, the animator reports no more loops even though time keeps passing.
        assertEquals(6, loops)
    }
}
