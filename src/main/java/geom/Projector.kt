package geom

/**
 * Projects world points (x to the right, y up, z depth) onto the screen. The horizon is the screen's top; the ground
 * (y = 0) at the depth of the vertical focal length lies at [groundY], nearer ground lower, farther ground higher.
 * A point's screen offset from [centerX] + offsetX shrinks with depth as focalLength / z.
 */
class Projector {
    private var offsetX = 0f
    private var centerX = 0f
    private var groundY = 0f
    private var focalLengthX = 1f
    private var focalLengthY = 1f

    fun setOffsetX(value: Float) {
        offsetX = value
    }

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun setGroundY(value: Float) {
        groundY = value
    }

    fun setFocalLengthX(value: Float) {
        focalLengthX = value
    }

    fun setFocalLengthY(value: Float) {
        focalLengthY = value
    }

    /**
     * z must not be 0. Example: centerX 100, offsetX 0, fx 200, x 1, z 4 gives 150.
     */
    fun toScreenX(x: Float, z: Float): Float = centerX + offsetX + x * focalLengthX / z

    /**
     * Example: groundY 300, fy 200, y 0, z 200 gives 300, the ground line; at z 400 it gives 150,
     * nearer the horizon.
     */
    fun toScreenY(y: Float, z: Float): Float = (groundY - y) * focalLengthY / z

    fun project(p: Vector3): Vector2 = Vector2(toScreenX(p.x, p.z), toScreenY(p.y, p.z))

    /**
     * Screen pixels per world unit at depth [z].
     */
    fun scaleAt(z: Float): Float = focalLengthX / z

    /**
     * The depth of the ground seen at [screenY].
     */
    fun screenYToZ(screenY: Float): Float = groundY * focalLengthY / screenY

    /**
     * The inverse of toScreenX at depth z.
     */
    fun unprojectX(screenX: Float, z: Float): Float = (screenX - centerX - offsetX) * z / focalLengthX

    /**
     * The height of the point seen at [screenY] at depth [z].
     */
    fun unprojectY(screenY: Float, z: Float): Float = groundY - screenY * z / focalLengthY
}
