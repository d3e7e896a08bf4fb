package rs.lib.mp.pixi

import geom.Vector2
import kotlin.math.abs
import kotlin.math.max

/**
 * A straight line of [setThickness] pixels from a start to an end point, in local coordinates, in one colour
 * ([setColor]).
 */
class LineGraphics : DisplayObject() {
    private var start = Vector2(0f)
    private var end = Vector2(0f)
    private var thickness = 1f

    init {
        isRenderable = true
    }

    fun setStart(value: Vector2) {
        start = value
    }

    fun setEnd(value: Vector2) {
        end = value
    }

    fun setThickness(value: Float) {
        thickness = value
    }

    /**
     * Never below the thickness, so a horizontal or vertical line still has a size: (0,0) to
     * (10,0) at thickness 2 is 10 by 2.
     */
    override fun getWidth(): Float = max(abs(end.x - start.x), thickness)

    override fun getHeight(): Float = max(abs(end.y - start.y), thickness)
}
