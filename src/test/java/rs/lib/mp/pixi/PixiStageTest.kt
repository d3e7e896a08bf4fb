/*
 * Checks the PixiStage that MpPixiRenderer builds through its factory once the surface has a size.
 * The stage is announced on onStageReady, becomes current, and follows later surface sizes. It
 * hands itself to descendants while they are attached, emits frame events, and is disposed along
 * with the renderer. A surface size change takes effect only once the main Looper is idled, which
 * resize does.
 */
package rs.lib.mp.pixi

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PixiStageTest {
    private val renderer = MpPixiRenderer(object : PixiStage.Factory {
        override fun create(renderer: MpPixiRenderer) = PixiStage(renderer)
    })

    private fun resize(width: Int, height: Int) {
        renderer.surface.setSize(width, height)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun stageFollowsTheSurfaceAndHandsItselfToChildren() {
        var ready: Any? = null
        renderer.onStageReady.add { ready = it }
        resize(800, 600)
        val stage = renderer.requireStage()
        assertSame(stage, ready)
        assertSame(stage, PixiStage.getCurrent())
        assertEquals(800, stage.viewWidth)
        // A size of 800 by 600 gives orientation 2, and 600 by 800 later gives 1.
        assertEquals(2, stage.getOrientation())
        var resized = 0
        stage.onResize.add { resized++ }
        resize(600, 800)
        resize(600, 800)
        assertEquals(600, stage.viewWidth)
        assertEquals(1, stage.getOrientation())
        // Setting the same size twice fires onResize only once.
        assertEquals(1, resized)

        val child = DisplayObjectContainer()
        val grandChild = DisplayObject()
        child.addChild(grandChild)
        stage.addChild(child)
        // Adding a container sets stage on its whole subtree, and removing it clears stage at
        // every level.
        assertSame(stage, grandChild.stage)
        stage.removeChild(child)
        assertNull(child.stage)
        assertNull(grandChild.stage)

        var frames = 0
        stage.frameEvents.add { frames++ }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // 50 ms of Looper time yields at least two frame events.
        assertTrue(frames >= 2)
        renderer.dispose()
        assertTrue(stage.isDisposed())
        // Once the renderer is disposed there is no current stage, so getCurrent throws.
        assertThrows(IllegalStateException::class.java) { PixiStage.getCurrent() }
    }
}
