package bounds

import geom.Vector2
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The landscape's area from [min] to [max] in vector units, shown as a faint placeholder rectangle.
 */
class BoundsPart : LandscapePart("bounds") {
    /**
     * Both corners start at zero, so the rectangle has no size until they are set.
     */
    var min = Vector2(0f)
    var max = Vector2(0f)

    override fun createDob(): DisplayObject = ColorRect().apply {
        setColor(0xffffff)
        alpha = 0.1f
    }

    override fun doLayout() {
        val dob = checkNotNull(dob)
        dob.setX(min.x * vectorScale)
        dob.setY(min.y * vectorScale)
        // For example, min (0,0), max (10,5) and a scale of 2 give a rectangle of 20 by 10 pixels.
        dob.setSize((max.x - min.x) * vectorScale, (max.y - min.y) * vectorScale)
    }
}
