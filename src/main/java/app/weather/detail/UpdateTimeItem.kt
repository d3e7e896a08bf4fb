/*
 * Shows when the weather was last updated in the inspector's "[updateTime]" text field. update
 * ticks the one-second ticker, formats the moment's update time with the weather, then applies
 * colors; release also ticks it, and refresh only reapplies colors.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import text.TextField
import time.Ticker
import yo.lib.mp.model.weather.WeatherUtil

class UpdateTimeItem : DetailElement() {
    private val container: TextField by lazy {
        inspector.findTextField("[updateTime]")
    }

    private val ticker = Ticker(1000L)
    private fun applyColors() {
        container.setMultColor(inspector.multColor)
        container.alpha = inspector.alpha
    }

    override fun initialize() {

    }

    override fun update() {
        ticker.tick()
        val model = inspector.model
        val weather = model.weather
        val moment = model.moment
        // The time comes from the moment, not the weather; both go to the formatter.
        val time = moment.updateTime()
        val s = WeatherUtil.formatUpdateTime(weather, time)
        container.setText(s)
        applyColors()
    }

    override fun release() {
        ticker.tick()
    }

    override val view: DisplayObject
        get() = container

    override fun refresh() {
        applyColors()
    }
}
