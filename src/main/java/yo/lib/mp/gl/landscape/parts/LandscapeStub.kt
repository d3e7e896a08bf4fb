package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.pixi.ColorRect
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Stands for the landscape's ground while its content loads: a plain rectangle of ground colour in the view's light.
 */
class LandscapeStub(view: LandscapeView) : ColorRect() {
    init {
        name = "stub"
        setColor(0x5a7a3c)
        val ct = requestColorTransform()
        // The light is read once when the stub is made, so a later change of light does not reach
        // it.
        for (i in 4..6) ct[i] *= view.context.light
        applyColorTransform()
    }
}
