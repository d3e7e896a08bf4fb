/*
 * Shows a localized "UV index" line in the inspector's "[uvIndex]" text field, hidden when no
 * value is available; refresh only reapplies the inspector's tint and alpha.
 */
package app.weather.detail

import i18n.LocalizedStrings
import rs.lib.mp.pixi.DisplayObject
import text.TextField

class UvIndexItem: DetailElement() {
    private val container: TextField by lazy {
        inspector.findTextField("[uvIndex]")
    }

    private fun applyColors() {
        container.setMultColor(inspector.multColor)
        container.alpha = inspector.alpha
    }
    override fun update() {
        val weather = inspector.model.weather
        // When hidden, the text is not touched, so it keeps whatever it last showed.
        val visible = weather.have && weather.ultraVioletIndex.isProvided()
        container.setVisible(visible)
        if (visible) {
            val uvi = weather.ultraVioletIndex.value
            container.setText(LocalizedStrings.get("UV index") + " " + uvi)
        }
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
