/*
 * Largest or smallest of four floats: 3, 1, 4, 2 gives 4 and 1.
 */
package rs.lib.mp.pixi

object VertexMath {
    fun max(a: Float, b: Float, c: Float, d: Float): Float = maxOf(maxOf(a, b), maxOf(c, d))

    fun min(a: Float, b: Float, c: Float, d: Float): Float = minOf(minOf(a, b), minOf(c, d))
}
