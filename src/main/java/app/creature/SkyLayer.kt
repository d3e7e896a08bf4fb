package app.creature

import lightning.LightningBox
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import sky.Sky
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The sky above the landscape's ground line, a placeholder of sky colour, with its lightning.
 */
class SkyLayer : LandscapePart("sky") {
    private val background = ColorRect().apply { setColor(0x8ab8e6) }
    /**
     * Built on first use. The background is added before the lightning box, so the lightning draws
     * over it.
     */
    private val sky by lazy {
        Sky(context).apply {
            addChild(background)
            addChild(LightningBox(this))
        }
    }

    override fun createDob(): DisplayObject = sky

    override fun doLayout() {
        // The sky and its background both fill from the top down to the ground line.
        sky.setSize(getView().getWidth(), getView().getBaseY())
        background.setSize(getView().getWidth(), getView().getBaseY())
    }
}
