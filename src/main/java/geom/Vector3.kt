package geom

/**
 * A 3D point: x to the right, y up, z the depth away from the viewer.
 */
class Vector3(@JvmField var x: Float, @JvmField var y: Float, @JvmField var z: Float) {
    fun getX(): Float = x

    fun getY(): Float = y

    fun getZ(): Float = z

    /**
     * A separate point; later changes to either one do not reach the other.
     */
    fun copy() = Vector3(x, y, z)

    override fun toString(): String = "($x, $y, $z)"
}
