package math

import kotlin.random.Random

/**
 * Small numeric helpers.
 */
object MathUtil {
    /**
     * A NaN value fails both tests and is returned as is; with min above max, any other value
     * gives min or max.
     */
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    /**
     * NaN passes through unchanged, as with clamp.
     */
    fun clamp01(value: Float): Float = clamp(value, 0f, 1f)

    /**
     * The value at [t] of the way from [a] to [b]; t is not clamped.
     */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * A random number from [min] to [max].
     */
    fun randomRange(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    /**
     * A random whole number from [min] to [max], both included.
     */
    fun randomInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)
}
