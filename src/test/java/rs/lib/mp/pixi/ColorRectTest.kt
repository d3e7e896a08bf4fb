/*
 * Checks ColorRect's per-corner colour offsets, its size setters, and how a colour transform
 * replaces the corner colours. The colours are read after updateTransform, which recomputes them,
 * as four floats per corner from getColorOffsets.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorRectTest {
    /**
     * Corner i spans indices 4i to 4i + 3 of the offsets array.
     */
    private fun corner(rect: ColorRect, i: Int) = rect.getColorOffsets().copyOfRange(i * 4, i * 4 + 4)

    @Test
    fun vertexColoursSizeAndColourTransform() {
        val rect = ColorRect()
        rect.updateTransform()
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 1f), corner(rect, 3), 0f)
        // Corner 3 of a new rect is 1, 1, 1, 1, and all sixteen multipliers are zero.
        assertArrayEquals(FloatArray(16), rect.getColorMultipliers(), 0f)

        rect.setSize(40f, 20f)
        rect.setWidth(10f)
        // setWidth changes only the width and keeps the height of 20 set before.
        assertEquals(10f, rect.getWidth(), 0f)
        assertEquals(20f, rect.getHeight(), 0f)

        rect.setVertexRgb(0, 0x336699)
        rect.setVertexRgba(1, 0xff0000, 0.5f)
        rect.setVertexArgb(2, 0x8000ff00.toInt())
        rect.updateTransform()
        // 0x336699 splits into 0x33, 0x66 and 0x99 over 255, giving 0.2, 0.4 and 0.6; the ARGB
        // form takes its alpha from the top byte, 0x80 = 128.
        assertArrayEquals(floatArrayOf(0.2f, 0.4f, 0.6f, 1f), corner(rect, 0), 0.0001f)
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 0.5f), corner(rect, 1), 0f)
        assertArrayEquals(floatArrayOf(0f, 1f, 0f, 128 / 255f), corner(rect, 2), 0.0001f)

        rect.colorTransform = floatArrayOf(1f, 1f, 1f, 0.7f, 0.1f, 0.2f, 0.3f, 0f)
        rect.updateTransform()
        // With a colour transform set, every corner takes the transform's entries 4 to 6 and its
        // entry 3 as alpha, in place of the vertex colours.
        for (i in 0..3) assertArrayEquals(floatArrayOf(0.1f, 0.2f, 0.3f, 0.7f), corner(rect, i), 0f)
    }
}
