package app.header

import i18n.LocalizedStrings
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.thread.ThreadController
import ui.LayoutContainer
import ui.UiRoot

/**
 * The top bar of the main window's UI on [host], filled by the location button. In a right-to-left layout the
 * button's origin is its right edge. Without a location, the button starts highlighted to ask for a search.
 */
class Header(private val host: UiRoot) : LayoutContainer() {
    val locationButton: HeaderLocationButton

    init {
        name = "header"
        locationButton = HeaderLocationButton(this)
        addChild(locationButton)
        // A stub location means no real place is chosen yet, so the button starts in its search
        // state.
        if (host.getController().getLocationModel().getLocation().isStubLocation) {
            locationButton.enterInitialSearch()
        }
    }

    fun getHost(): UiRoot = host

    /**
     * The thread of the GL surface that the header is drawn on.
     */
    fun getThreadController(): ThreadController = host.getController().glSurface.renderer.threadController

    override fun doLayout() {
        val width = getWidth()
        val height = getHeight()
        locationButton.setSize(width, height)
        // In right-to-left layouts the button's origin is its right edge, so it sits at x = width.
        if (LocalizedStrings.isRtl) {
            locationButton.setX(width)
            // The hit area runs from -width to 0, which covers the button's space to the left of
            // its origin.
            locationButton.hitRect = Rectangle(-width, 0f, width, height)
        } else {
            locationButton.setX(0f)
            // With the origin at the left edge no separate hit area is needed.
            locationButton.hitRect = null
        }
    }
}
