package geom

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 2D vector. The operations give new vectors, except [normalize] and [limit], which change this one.
 */
class Vector2(@JvmField var x: Float, @JvmField var y: Float) {
    constructor(value: Float) : this(value, value)

    fun getX(): Float = x

    fun getY(): Float = y

    fun add(v: Vector2) = Vector2(x + v.x, y + v.y)

    fun sub(v: Vector2) = Vector2(x - v.x, y - v.y)

    fun mul(k: Float) = Vector2(x * k, y * k)

    fun divide(k: Float) = Vector2(x / k, y / k)

    /**
     * Multiplies each coordinate by the one of [v].
     */
    fun scale(v: Vector2) = Vector2(x * v.x, y * v.y)

    fun dot(v: Vector2): Float = x * v.x + y * v.y

    fun lengthSquared(): Float = x * x + y * y

    fun length(): Float = sqrt(lengthSquared())

    /**
     * Changes this vector in place. A zero vector stays zero, not NaN.
     */
    fun normalize(): Vector2 {
        val length = length()
        if (length > 0f) {
            x /= length
            y /= length
        }
        return this
    }

    /**
     * Leaves this vector as it is.
     */
    fun normalized(): Vector2 = copy().normalize()

    /**
     * Shortens this vector to [max] when it is longer.
     */
    fun limit(max: Float): Vector2 {
        // Example: (3, 4) with max 2.5 becomes (1.5, 2); the direction is kept.
        val length = length()
        if (length > max) {
            x *= max / length
            y *= max / length
        }
        return this
    }

    /**
     * The angle between this vector and the horizontal axis, 0 to PI/2 radians, whichever way it points.
     */
    fun angle(): Float = atan2(abs(y), abs(x))

    /**
     * Turned by [degrees].
     */
    fun rotate(degrees: Float): Vector2 {
        // Positive degrees turn from x towards y, counterclockwise when y points up.
        val a = Math.toRadians(degrees.toDouble()).toFloat()
        val c = cos(a)
        val s = sin(a)
        return Vector2(x * c - y * s, x * s + y * c)
    }

    /**
     * A separate vector, so later changes to either one do not reach the other.
     */
    fun copy() = Vector2(x, y)

    override fun toString(): String = "($x, $y)"
}
