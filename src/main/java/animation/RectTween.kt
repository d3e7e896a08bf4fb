/*
 * Animates a rectangle by driving four independent FloatTweens (x, y, width, height) with one
 * shared fraction; setStart and setEnd fan each argument out to its own tween.
 */
package animation

import core.ValueWrapper

class RectTween(
    xw: ValueWrapper<Float>,
    yw: ValueWrapper<Float>,
    widthWrapper: ValueWrapper<Float>,
    heightWrapper: ValueWrapper<Float>
) : Tween() {
    /**
     * Each tween starts from its wrapper's value read at construction until setStart replaces it;
     * end stays at 1 until setEnd is called.
     */
    private val xTween = FloatTween(xw)
    private val yTween = FloatTween(yw)
    private val widthTween = FloatTween(widthWrapper)
    private val heightTween = FloatTween(heightWrapper)

    override fun applyFraction(fraction: Float) {
        xTween.update(fraction)
        yTween.update(fraction)
        widthTween.update(fraction)
        heightTween.update(fraction)
    }

    fun setEnd(x: Float, y: Float, width: Float, height: Float) {
        xTween.setEnd(x)
        yTween.setEnd(y)
        widthTween.setEnd(width)
        heightTween.setEnd(height)
    }

    fun setStart(x: Float, y: Float, width: Float, height: Float) {
        xTween.setStart(x)
        yTween.setStart(y)
        widthTween.setStart(width)
        heightTween.setStart(height)
    }
}
