/*
 * Loads the atlas with AtlasTextureTask at different screen densities and checks which atlas level
 * is picked and the base scale applied to it. load starts the task, checks that no atlas exists
 * before it finishes, then compares the chosen level, the base scale and the pixel width of the
 * "antenna" region.
 */
package app.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.runUntil
import rs.lib.mp.pixi.testRenderer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AtlasTextureTaskTest {
    /**
     * expectedLevel is compared with task.scale, size with the antenna region width, and scale
     * with the atlas texture's baseScale.
     */
    private fun load(expectedLevel: Int, size: Float, scale: Float) {
        val task = AtlasTextureTask(testRenderer())
        task.start()
        assertNull(task.atlas)
        runUntil { task.isFinished() }
        assertEquals(expectedLevel, task.scale)
        val atlas = checkNotNull(task.atlas)
        assertEquals(scale, atlas.texture.baseScale, 1e-6f)
        assertEquals(size, atlas.getTexture("antenna").region.width)
    }

    @Test
    fun baseDensityTakesTheLevelOneAtlas() {
        load(1, 16f, 1f)
    }

    @Config(qualifiers = "xxxhdpi")
    @Test
    fun levelFiveTakesTheLevelFourAtlasScaledUp() {
        // At xxxhdpi the level 4 atlas is used, with antenna 48 px wide and base scale 4/3.
        load(4, 48f, 4f / 3f)
    }
}
