package math

/**
 * Small numeric helpers.
 */
object MathUtil {
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    fun clamp01(value: Float): Float = clamp(value, 0f, 1f)

    /**
     * The value at [t] of the way from [a] to [b]; t is not clamped.
     */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
}
