package tutorial

import device.DisplayInfo
import rs.lib.mp.pixi.PixiDensity

/**
 * The scale of the tutorial's images from the UI atlas that multiplies the dp scale: it undoes the atlas's own
 * density, so that an atlas pixel is one dp.
 */
object TutorialScale {
    /**
     * Density levels above 4 use level 4's scale.
     */
    fun get(): Float = 1f / PixiDensity.getScale(DisplayInfo.getDensityLevel().coerceAtMost(4))
}
