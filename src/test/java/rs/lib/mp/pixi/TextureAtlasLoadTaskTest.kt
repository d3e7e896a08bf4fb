/*
 * Runs TextureAtlasLoadTask on real asset files and checks its phases. The png and bin load first,
 * then a separate GL step builds the atlas and registers its texture with the renderer, and only
 * after that does the task finish. requestAtlas gives nothing before the files are loaded, builds
 * an atlas of its own once they are, and hands back the task's atlas after it finishes. The other
 * tests cover picking a variant folder, an error for a missing file, and cancellation once the
 * renderer is disposed.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextureAtlasLoadTaskTest {
    private val renderer = testRenderer()

    private fun region(atlas: PixiRenderTarget, name: String): List<Float> =
        atlas.getTexture(name).region.let { listOf(it.x, it.y, it.width, it.height) }

    @Test
    fun loadsThenBuildsTheAtlasOnTheGlThreadBeforeFinishing() {
        val task = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        task.start()
        var early: PixiRenderTarget? = null
        task.requestAtlas { early = it }
        assertNull(early)
        // the png and the bin are loaded, the GL step is still queued: requestAtlas builds the atlas itself
        runUntil {
            task.requestAtlas { early = it }
            early != null
        }
        assertFalse(task.isFinished())
        runUntil { task.isFinished() }
        assertTrue(task.isSuccess())
        val atlas = task.getAtlas()
        // The atlas that requestAtlas built early is a different object from the one the GL step
        // produced.
        assertNotSame(early, atlas)
        var late: PixiRenderTarget? = null
        task.requestAtlas { late = it }
        assertSame(atlas, late)
        assertEquals(48, atlas.texture.width)
        assertEquals(32, atlas.texture.height)
        assertTrue(renderer.textureAtlas.contains(atlas.texture))
        // In the 48-pixel-wide texture, lightening_7 starts at x 40 and lightening_2 at 0, each 8
        // by 32.
        assertEquals(listOf(40f, 0f, 8f, 32f), region(atlas, "lightening_7"))
        assertEquals(listOf(0f, 0f, 8f, 32f), region(atlas, "lightening_2"))
    }

    @Test
    fun variantIndexPicksTheVariantFolder() {
        val task = TextureAtlasLoadTask(renderer, "ui/ui_atlas", 2)
        task.variantIndex = 2
        task.start()
        runUntil { task.isFinished() }
        val atlas = task.getAtlas()
        assertEquals(2, atlas.texture.variantIndex)
        assertEquals(224, atlas.texture.width)
        assertEquals(listOf(64f, 0f, 32f, 32f), region(atlas, "finger"))
    }

    @Test
    fun missingFileEndsInErrorAndDisposedRendererCancels() {
        val task = TextureAtlasLoadTask(renderer, "landscape/sky/missing", 2)
        task.start()
        runUntil { task.isFinished() }
        assertNotNull(task.getError())
        assertFalse(task.isCancelled())

        // JUnit builds a new instance for each test method, so disposing this renderer affects
        // only this test.
        renderer.dispose()
        val late = TextureAtlasLoadTask(renderer, "landscape/sky/sky", 2)
        late.start()
        // The cancellation is visible as soon as start returns, with no polling.
        assertTrue(late.isCancelled())
    }
}
