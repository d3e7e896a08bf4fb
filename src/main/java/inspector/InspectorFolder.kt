package inspector

import app.weather.detail.DetailInspector
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Holds the weather detail rows: shown and interactive only while open. [onOpen] tells that it opened.
 */
class InspectorFolder(val inspector: DetailInspector) : DisplayObjectContainer() {
    val onOpen = Signal<Any>()
    private var open = false

    init {
        name = "inspector-folder"
        addChild(inspector)
        // Applied in init, so the folder starts closed with its rows hidden and not interactive.
        applyOpen()
    }

    fun isOpen(): Boolean = open

    fun open() {
        // Opening an open folder does nothing and does not dispatch onOpen again.
        if (open) return
        open = true
        applyOpen()
        onOpen.dispatch(this)
    }

    fun close() {
        // Closing dispatches nothing.
        if (!open) return
        open = false
        applyOpen()
    }

    private fun applyOpen() {
        inspector.setVisible(open)
        inspector.setInteractive(open)
    }
}
