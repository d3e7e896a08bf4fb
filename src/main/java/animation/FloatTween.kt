/*
 * Linearly interpolates one float held in a ValueWrapper; start is seeded from the wrapper's
 * current value at construction and end defaults to 1.
 */
package animation

import core.ValueWrapper

class FloatTween(private val wrapper: ValueWrapper<Float>) : Tween() {
    private var start = 0f
    private var end = 1f

    init {
        setStart(wrapper.get())
    }

    override fun applyFraction(fraction: Float) {
        // Example: start 2, end 6, fraction 0.25 gives 2 + 4 * 0.25 = 3, which is written straight
        // back to the wrapper.
        val value = start + (end - start) * fraction
        wrapper.set(value)
    }

    fun setEnd(value: Float) {
        if (end == value) {
            return
        }
        end = value
    }

    fun setStart(value: Float) {
        if (start == value) {
            return
        }
        start = value
    }
}
