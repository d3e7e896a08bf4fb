/*
 * Animates a 2D point by driving two FloatTweens, one per axis, with the same fraction, so both
 * coordinates move in step between their own start and end values.
 */
package animation

import core.ValueWrapper

class PointTween(xw: ValueWrapper<Float>, yw: ValueWrapper<Float>) : Tween() {
    private val xTween = FloatTween(xw)
    private val yTween = FloatTween(yw)

    override fun applyFraction(fraction: Float) {
        xTween.update(fraction)
        yTween.update(fraction)
    }

    fun setEnd(x: Float, y: Float) {
        xTween.setEnd(x)
        yTween.setEnd(y)
    }

    fun setStart(x: Float, y: Float) {
        xTween.setStart(x)
        yTween.setStart(y)
    }
}
