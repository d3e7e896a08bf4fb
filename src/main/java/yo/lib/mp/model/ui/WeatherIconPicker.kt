package yo.lib.mp.model.ui

/**
 * Picks weather icons for the stage. It holds nothing that needs freeing yet, so [dispose] has nothing to do.
 */
class WeatherIconPicker {
    /**
     * Calling it any number of times has no effect.
     */
    fun dispose() {
    }
}
