/*
 * Shows the weather's formatted visibility in the inspector's "[visibility]" text field; update
 * sets the text and colors, and refresh reapplies only colors.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import text.TextField
import yo.lib.mp.model.weather.WeatherUtil

class VisibilityItem : DetailElement() {
    private val container: TextField by lazy {
        inspector.findTextField("[visibility]")
    }

    private fun applyColors() {
        container.setMultColor(inspector.multColor)
        container.alpha = inspector.alpha
    }
    override fun update() {
        val weather = inspector.model.weather
        // Unlike the UV and water rows, there is no have check here; the formatter always gets the
        // weather.
        val s: String = WeatherUtil.formatVisibility(weather)
        container.setText(s)
        applyColors()
    }

    override fun initialize() {
    }

    override fun release() {
    }

    override val view: DisplayObject
        get() = container

    override fun refresh() {
        applyColors()
    }
}
