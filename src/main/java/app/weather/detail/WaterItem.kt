/*
 * Shows a localized "Water" line with the swimming temperature in the inspector's "[water]" text
 * field, hidden unless weather is present and the temperature is provided; refresh only reapplies
 * the inspector's tint and alpha.
 */
package app.weather.detail

import i18n.LocalizedStrings
import rs.lib.mp.pixi.DisplayObject
import text.TextField
import yo.lib.mp.model.weather.WeatherUtil

class WaterItem : DetailElement() {
    private val container: TextField by lazy {
        inspector.findTextField("[water]")
    }

    private fun applyColors() {
        container.setMultColor(inspector.multColor)
        container.alpha = inspector.alpha
    }

    override fun update() {
        val weather = inspector.model.weather
        val t = weather.water.swimmingTemperature
        val visible = weather.have && t.isProvided()
        // Text is set only when shown and before the visibility change, so a hidden field keeps
        // its old text.
        if (visible) {
            container.setText(LocalizedStrings.get("Water") + " " + WeatherUtil.formatTemperature(weather, t, false, false))
        }
        container.setVisible(visible)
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
