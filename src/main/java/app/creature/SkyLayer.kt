package app.creature

import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The sky above the landscape's ground line, a placeholder of sky colour.
 */
class SkyLayer : LandscapePart("sky") {
    override fun createDob(): DisplayObject = ColorRect().apply { setColor(0x8ab8e6) }

    override fun doLayout() {
        checkNotNull(dob).setSize(getView().getWidth(), getView().getBaseY())
    }
}
