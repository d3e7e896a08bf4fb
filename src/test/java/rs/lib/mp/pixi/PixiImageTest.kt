/*
 * Checks PixiImage over a 100 by 40 region of a texture with baseScale 0.5. It covers the reported
 * size, the vertices produced by setSize, setWidth and setHeight, hit testing, how the colour
 * transform combines with a parent's, and adding an image whose texture has been disposed.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PixiImageTest {
    private val texture = Texture(BmpTextureAtlas()).apply { baseScale = 0.5f }
    private val image = PixiImage(SubTexture(texture, Rectangle(0f, 0f, 100f, 40f)))

    @Test
    fun sizeFromTheRegionAndVerticesFromSetSize() {
        // baseScale 0.5 halves the region, so 100 by 40 reports 50 by 20, and setScale(2) brings
        // the width back to 100.
        assertEquals(50f, image.getWidth(), 0f)
        assertEquals(20f, image.getHeight(), 0f)
        image.setScale(2f)
        assertEquals(100f, image.getWidth(), 0f)

        image.setSize(30f, 10f)
        // setSize writes the size straight into the quad vertices and resets the scale to 1.
        assertArrayEquals(floatArrayOf(0f, 0f, 30f, 0f, 30f, 10f, 0f, 10f), image.getVertices(), 0f)
        assertEquals(1f, image.getScale(), 0f)
        image.setHeight(8f)
        // setHeight takes the other side from the region, so the width goes back to 100 rather
        // than the 30 set before; setWidth likewise restores a height of 40.
        assertArrayEquals(floatArrayOf(0f, 0f, 100f, 0f, 100f, 8f, 0f, 8f), image.getVertices(), 0f)
        image.setWidth(60f)
        assertArrayEquals(floatArrayOf(0f, 0f, 60f, 0f, 60f, 40f, 0f, 40f), image.getVertices(), 0f)
    }

    @Test
    fun hitTestMissesTheEdgesUnlessAHitRectIsSet() {
        // Hit tests use the unscaled 100 by 40 frame, and points on the left or right edge miss.
        assertTrue(image.hitTest(1f, 1f))
        assertTrue(image.hitTest(99.5f, 39.5f))
        assertFalse(image.hitTest(0f, 5f))
        assertFalse(image.hitTest(100f, 5f))
        // With a hitRect set, its corner (0, 0) hits and anything outside the rect misses.
        image.hitRect = Rectangle(0f, 0f, 10f, 10f)
        assertTrue(image.hitTest(0f, 0f))
        assertFalse(image.hitTest(50f, 5f))
    }

    @Test
    fun colourTransformGoesToTheFourCornersComposedWithTheParents() {
        val parent = DisplayObjectContainer()
        parent.colorTransform = floatArrayOf(0.5f, 1f, 1f, 1f, 0.1f, 0f, 0f, 0f)
        parent.addChild(image)
        parent.updateTransform()
        // Index 12 is the first multiplier of the fourth corner, and the parent's 0.5 reaches it.
        assertEquals(0.5f, image.getColorMultipliers()[12], 0f)
        image.colorTransform = floatArrayOf(0.5f, 1f, 1f, 0.8f, 0.2f, 0f, 0f, 0f)
        parent.updateTransform()
        for (corner in 0..3) {
            // Child and parent multipliers multiply, 0.5 × 0.5 = 0.25 and 0.8 × 1 = 0.8, while the
            // first offset is the child's 0.2.
            assertEquals(0.25f, image.getColorMultipliers()[corner * 4], 0.0001f)
            assertEquals(0.8f, image.getColorMultipliers()[corner * 4 + 3], 0.0001f)
            assertEquals(0.2f, image.getColorOffsets()[corner * 4], 0.0001f)
        }
    }

    @Test
    fun anImageOfADisposedTextureCannotBeAdded() {
        texture.dispose()
        // After its texture is disposed, adding the image to a container throws a
        // RuntimeException.
        assertThrows(RuntimeException::class.java) { DisplayObjectContainer().addChild(image) }
    }
}
