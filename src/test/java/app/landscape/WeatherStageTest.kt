/*
 * Runs WeatherStage on a test renderer and checks two things: loading and releasing every
 * landscape texture through the landscape task collection, and how pointer events pass from stage
 * listeners to the display tree. startStage sizes the surface to 100×200 and waits until the
 * renderer has built its stage, which is then the WeatherStage singleton.
 */
package app.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.runUntil
import rs.lib.mp.pixi.testRenderer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeatherStageTest {
    private val renderer = testRenderer { WeatherStage(it) }

    private fun startStage(): WeatherStage {
        // The renderer creates the stage only after the surface has a size, so runUntil spins
        // until renderer.stage is set.
        renderer.surface.setSize(100, 200)
        runUntil { renderer.stage != null }
        return WeatherStage.getInstance()
    }

    @Test
    fun loadsAndReleasesEveryLandscapeTexture() {
        val stage = startStage()
        assertSame(renderer.stage, stage)
        val repo = stage.landscape
        repo.tasks.start()
        runUntil { repo.tasks.isFinished() }
        assertTrue(repo.tasks.isSuccess())
        // When all tasks finish, nine textures are in the renderer's atlas; disposeAll brings the
        // count back to zero.
        assertEquals(9, renderer.textureAtlas.textures.size)
        assertEquals(16f, repo.skyAtlasTask.getAtlas().getTexture("sun").region.width)
        assertEquals(16, repo.waveTextureTask.requireTexture().width)
        assertEquals("plane", checkNotNull(repo.aircraftsTask.spriteTree).createByKey("plane")?.name)

        repo.disposeAll()
        assertEquals(0, renderer.textureAtlas.textures.size)
        assertTrue(repo.tasks.isDisposed())
    }

    @Test
    fun pointerEventsGoThroughListenersThenTheFocusManager() {
        val stage = startStage()
        val button = DisplayObjectContainer()
        button.setInteractive(true)
        button.hitRect = Rectangle(0f, 0f, 10f, 10f)
        stage.addChild(button)
        val received = ArrayList<Int>()
        button.onMotion.add { received.add(it.action) }

        // A down inside the 10×10 hitRect reaches the button, and the input router becomes the
        // active handler.
        assertTrue(stage.handleRsEvent(PointerEvent(PointerEvent.DOWN, 5f, 5f), 0))
        assertSame(stage.inputManager.getActiveHandler(), stage.inputRouter)
        // The up at 50,50 lies outside the hitRect but still reaches the button, because the
        // router keeps the target chosen on the down.
        assertTrue(stage.handleRsEvent(PointerEvent(PointerEvent.UP, 50f, 50f), 0))
        assertEquals(listOf(PointerEvent.DOWN, PointerEvent.UP), received)
        // A new down at 50,50 hits nothing, so handleRsEvent returns false.
        assertFalse(stage.handleRsEvent(PointerEvent(PointerEvent.DOWN, 50f, 50f), 0))

        // a listener that consumes the event keeps it from the display tree
        stage.onPointerEvent.add { (it as PointerEvent).consumed = true }
        assertTrue(stage.handleRsEvent(PointerEvent(PointerEvent.DOWN, 5f, 5f), 0))
        // The event still counts as handled, but the button receives nothing new, so received
        // stays at 2.
        assertEquals(2, received.size)
    }
}
