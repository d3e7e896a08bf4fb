package math

import kotlin.random.Random

object MathUtil {
    /**
     * A random number from [min] to [max].
     */
    fun randomRange(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    /**
     * A random whole number from [min] to [max], both included.
     */
    fun randomInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)
}
