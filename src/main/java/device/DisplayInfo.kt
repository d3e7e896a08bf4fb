package device

import core.AndroidApp
import rs.lib.mp.pixi.PixiDensity

object DisplayInfo {
    /**
     * The screen's density as a [PixiDensity] level, 1 to 5.
     */
    fun getDensityLevel(): Int {
        // The platform density is mapped to PixiDensity's level.
        return PixiDensity.levelForScale(AndroidApp.getContext().resources.displayMetrics.density)
    }

    /**
     * The screen's dots per inch.
     */
    fun getDpi(): Int = AndroidApp.getContext().resources.displayMetrics.densityDpi
}
