package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The ground from depth [near] to depth [far], a placeholder band on the view; with [fillBelow] it reaches down to
 * the view's bottom.
 */
class GroundPart(path: String, private val near: Float, private val far: Float) : LandscapePart(path) {
    var fillBelow = false

    override fun createDob(): DisplayObject = ColorRect().apply { setColor(0x6b8f3a) }

    override fun doLayout() {
        val projector = getView().getProjector()
        val top = projector.toScreenY(0f, far)
        // The band runs from far's ground line down to near's, or to the view's bottom with
        // fillBelow. Its height is bottom - top.
        val bottom = if (fillBelow) getView().getHeight() else projector.toScreenY(0f, near)
        val dob = checkNotNull(dob)
        dob.setY(top)
        dob.setSize(getView().getWidth(), bottom - top)
    }
}
