/*
 * Checks that NineSliceTextures and ThreePartTexture cut a SubTexture region at (5, 7), sized 100
 * by 50, into pieces whose regions are in the same units as that region. The grid and split values
 * are divided by the texture's pixelRatio first. So a grid of 20, 10, 120, 60 at ratio 2 cuts the
 * same nine pieces as 10, 5, 60, 30 at ratio 1.
 */
package graphics.slice

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.pixi.BmpTextureAtlas
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.Texture

class SliceTexturesTest {
    private fun region(pixelRatio: Float): SubTexture {
        val texture = Texture(BmpTextureAtlas())
        texture.pixelRatio = pixelRatio
        return SubTexture(texture, Rectangle(5f, 7f, 100f, 50f))
    }

    private fun assertRect(piece: SubTexture?, vararg expected: Float) {
        val r = piece!!.region
        assertArrayEquals(expected, floatArrayOf(r.x, r.y, r.width, r.height), 0.0001f)
    }

    @Test
    fun nineSlicePiecesAtPixelRatioOneAndTwo() {
        val grid = Rectangle(20f, 10f, 120f, 60f)
        // The right column takes what is left of the width: 100 - 10 - 60 = 30, starting at 5 + 10
        // + 60 = 75.
        for (slices in listOf(NineSliceTextures(region(1f), Rectangle(10f, 5f, 60f, 30f)), NineSliceTextures(region(2f), grid))) {
            assertRect(slices.topLeft, 5f, 7f, 10f, 5f)
            assertRect(slices.topCenter, 15f, 7f, 60f, 5f)
            assertRect(slices.topRight, 75f, 7f, 30f, 5f)
            // The middle row starts at 7 + 5 = 12 and is 30 high; the bottom row starts at 12 + 30
            // = 42 and takes the remaining 50 - 35 = 15.
            assertRect(slices.middleLeft, 5f, 12f, 10f, 30f)
            assertRect(slices.middleCenter, 15f, 12f, 60f, 30f)
            assertRect(slices.middleRight, 75f, 12f, 30f, 30f)
            assertRect(slices.bottomLeft, 5f, 42f, 10f, 15f)
            assertRect(slices.bottomCenter, 15f, 42f, 60f, 15f)
            assertRect(slices.bottomRight, 75f, 42f, 30f, 15f)
        }
        // Dividing by pixelRatio does not change the grid passed in.
        assertEquals(20f, grid.x, 0f)
    }

    @Test
    fun threePartPiecesHorizontalAndVertical() {
        // At ratio 2, start 40 and middle 20 become 20 and 10, so the end piece starts at 5 + 30 =
        // 35 and keeps 100 - 30 = 70, which is also what endSize reports.
        val h = ThreePartTexture(region(2f), 40f, 20f)
        assertRect(h.startPiece, 5f, 7f, 20f, 50f)
        assertRect(h.middlePiece, 25f, 7f, 10f, 50f)
        assertRect(h.endPiece, 35f, 7f, 70f, 50f)
        assertEquals(70f, h.endSize, 0f)
        // The vertical form cuts along y: at ratio 1, the values 10 and 5 give pieces starting at
        // 7, 17 and 22, and the last one is 50 - 15 = 35 high.
        val v = ThreePartTexture(region(1f), 10f, 5f, "vertical")
        assertRect(v.startPiece, 5f, 7f, 100f, 10f)
        assertRect(v.middlePiece, 5f, 17f, 100f, 5f)
        assertRect(v.endPiece, 5f, 22f, 100f, 35f)
        assertEquals(35f, v.endSize, 0f)
    }
}
