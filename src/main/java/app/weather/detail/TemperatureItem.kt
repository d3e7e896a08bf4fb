package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import text.TextField
import text.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

class TemperatureItem : DetailElement() {
    private val container by lazy {
        // The text field style depends on the temperature font read once at first use; later font
        // changes do not rebuild it.
        TextFieldFactory.create(inspector.getTemperatureFont())
    }
    /**
     * Exposes the same text field as the view so callers can measure or position it.
     */
    val label: TextField get() = container

    private fun applyColors() {
        container.setMultColor(inspector.multColor)
        container.alpha = inspector.alpha
    }
    override fun update() {
        val model = inspector.model
        val s = WeatherUtil.formatTemperature(model.weather, false, false)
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
