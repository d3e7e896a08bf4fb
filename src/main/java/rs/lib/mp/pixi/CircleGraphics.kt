package rs.lib.mp.pixi

/**
 * A disc of [setRadius] pixels around the local origin, in one colour ([setColor]).
 */
class CircleGraphics : DisplayObject() {
    private var radius = 0f

    init {
        isRenderable = true
    }

    fun getRadius(): Float = radius

    fun setRadius(value: Float) {
        radius = value
    }

    /**
     * Size follows the radius only: setWidth and setHeight are the base no-ops.
     */
    override fun getWidth(): Float = 2 * radius

    override fun getHeight(): Float = 2 * radius
}
