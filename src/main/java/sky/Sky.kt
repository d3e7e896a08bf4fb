package sky

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The sky of a landscape in its [context]: a [getWidth] by [getHeight] area that holds the sky's parts ([SkyPart]).
 */
class Sky(val context: LandscapeContext) : DisplayObjectContainer() {
    private var skyWidth = 0f
    private var skyHeight = 0f

    override fun getWidth(): Float = skyWidth

    override fun getHeight(): Float = skyHeight

    /**
     * Lays the parts out again when the size changes.
     */
    override fun setSize(w: Float, h: Float) {
        // The same size again lays nothing out.
        if (w == skyWidth && h == skyHeight) return
        skyWidth = w
        skyHeight = h
        // Only SkyPart children are invalidated; they lay out on their next update.
        for (child in children) (child as? SkyPart)?.invalidate()
    }
}
