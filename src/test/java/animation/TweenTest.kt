/*
 * Drives the tweens through Box, a ValueWrapper over one float that the tween both reads and
 * writes.
 */
package animation

import core.ValueWrapper
import org.junit.Assert.assertEquals
import org.junit.Test

class TweenTest {
    private class Box(var value: Float) : ValueWrapper<Float> {
        override fun get() = value
        override fun set(value: Float) {
            this.value = value
        }
    }

    @Test
    fun floatTweenStartsFromTheWrapperAndExtrapolates() {
        val box = Box(10f)
        val tween = FloatTween(box)
        tween.setEnd(20f)
        // With no setStart the tween starts from the wrapper's 10, so 0.25 gives 10 + 0.25·10 =
        // 12.5. Fractions outside 0..1 are not clamped: 1.5 gives 25 and -1 gives 0.
        tween.update(0.25f)
        assertEquals(12.5f, box.value, 0f)
        tween.update(1.5f)
        assertEquals(25f, box.value, 0f)
        tween.update(-1f)
        assertEquals(0f, box.value, 0f)
    }

    @Test
    fun pointAndRectTweensMoveEveryComponentByOneFraction() {
        val x = Box(0f)
        val y = Box(0f)
        val point = PointTween(x, y)
        point.setStart(0f, 100f)
        point.setEnd(10f, 0f)
        point.update(0.5f)
        assertEquals(listOf(5f, 50f), listOf(x.value, y.value))

        val w = Box(0f)
        val h = Box(0f)
        val rect = RectTween(x, y, w, h)
        rect.setStart(0f, 0f, 10f, 20f)
        rect.setEnd(100f, 200f, 30f, 60f)
        // Every component moves by the same fraction 0.5: x goes from 0 to 100 and reaches 50, h
        // goes from 20 to 60 and reaches 40. The x and y boxes are reused from the point tween.
        rect.update(0.5f)
        assertEquals(listOf(50f, 100f, 20f, 40f), listOf(x.value, y.value, w.value, h.value))
    }
}
