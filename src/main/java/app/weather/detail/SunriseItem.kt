/*
 * Shows the sunrise time beside a sunrise icon, in a container built on first use from the
 * inspector's "[sunrise]" text field and a stage texture. update writes a formatted time or a
 * lowercase localized "Absent", then applies the inspector's tint and alpha; refresh reapplies
 * only those.
 */
package app.weather.detail

import app.landscape.WeatherStage
import i18n.LocalizedStrings
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import time.DateFormatter
import time.TimeSettings
import ui.SunEventContainer

class SunriseItem: DetailElement() {
    private val container :SunEventContainer by lazy {
        val stage = inspector.requireStage() as WeatherStage
        // Icon size follows the input scale; scale 2 gives 8.
        val size = 4 * stage.inputManager.scale
        val label = inspector.findTextField("[sunrise]")
        val image = WeatherStage.getInstance().textures.get("sunrise")
        SunEventContainer(image, label).apply {
            setSize(size)
            (layout as HorizontalLayout).setAlignment(2)
        }
    }

    private fun applyColors() {
        container.setColorLight(inspector.multColor)
        container.alpha = inspector.alpha
    }
    override fun update() {
        val model = inspector.model
        val sunrise = model.day.sunRiseSetTime.sunrise
        var result: String?
        if (sunrise != 0L) {
            result = DateFormatter.formatTime(TimeSettings.current(), sunrise, false, true)
        } else {
            result  = LocalizedStrings.get("Absent").lowercase()
        }
        container.label.setText(result ?: "")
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
