package ui

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Puts things over the whole UI on the stage, on its overlay.
 */
class OverlayController {
    /**
     * One overlay for the controller's whole life; every call returns this same instance.
     */
    private val overlay = Overlay()

    fun getOverlay(): Overlay = overlay
}

/**
 * Hidden while it shows nothing; [onVisibilityChange] tells of [setShown].
 */
class Overlay : DisplayObjectContainer() {
    val onVisibilityChange = Signal<Any>()

    init {
        name = "overlay"
        // Starts hidden, so the first setShown(true) dispatches.
        setVisible(false)
    }

    fun setShown(value: Boolean) {
        // Setting the same state again changes nothing and dispatches no signal.
        if (isVisible() == value) return
        setVisible(value)
        onVisibilityChange.dispatch(this)
    }
}
