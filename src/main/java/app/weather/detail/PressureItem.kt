/*
 * Shows a localized pressure line and a trend arrow in a horizontal layout built on first use.
 * update formats the value, picks the arrow's color and alpha from the trend, rotates the arrow to
 * the companion's angle, then applies colors; refresh only reapplies colors.
 */
package app.weather.detail

import app.landscape.WeatherStage
import i18n.LocalizedStrings
import layout.HorizontalLayout
import core.AppLog
import rs.lib.mp.pixi.DisplayObject
import text.TextField
import ui.LayoutContainer
import widget.PressureArrow
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.PI
import kotlin.math.abs

class PressureItem : DetailElement() {
    private val container by lazy {
        LayoutContainer(HorizontalLayout().apply {
            setAlignment(2)
        }).apply {
            name = "pressure"
            addChild(valueText)
            addChild(arrow)
        }
    }
    private val valueText: TextField by lazy {
        inspector.findTextField("[pressure]")
    }
    private val arrow: PressureArrow by lazy {
        val stage = inspector.requireStage() as WeatherStage
        val scale = stage.inputManager.scale
        val image = stage.textures.get("arrow1").apply {
            setSourceMode(2)
        }
        PressureArrow(image).apply {
            pivotX = -2.5f * scale
            pivotY = -2.5f * scale
        }
    }
    /**
     * Arrow tint and alpha chosen by update; applyColors multiplies this alpha by the inspector's
     * alpha.
     */
    private var color = 0xFFFFFF
    private var alpha = 1f


    companion object {
        // Arrow angle in degrees: points up (-90) and tilts more for a steeper trend
        fun trendToAngle(trend: Float): Float {
            if (trend.isNaN()) {
                AppLog.warning("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val absTrend = abs(trend)
            // Example: trend 0.5 is above 0.23333333 but not above 0.666666667, so tilt is 25 and
            // the result is -25 - 90 = -115; trend -0.5 gives 25 - 90 = -65.
            val tilt = if (absTrend > 0.666666667f) 70f else if (absTrend > 0.23333333f) 25f else 0f
            val angle = if (trend > 0) -tilt else tilt
            return angle - 90
        }
    }

    private fun applyColors() {
        valueText.setMultColor(inspector.multColor)
        valueText.alpha = inspector.alpha
        arrow.image.setColor(color)
        arrow.image.alpha = alpha * inspector.alpha
    }

    override fun update() {
        val model = inspector.model
        val weather = model.weather
        val pressure = weather.pressure
        var s = LocalizedStrings.get("Pressure") + " "
        var showArrow = false
        color = inspector.multColor
        alpha = inspector.alpha
        if (pressure.error == null && weather.have) {
            s += WeatherUtil.formatPressureValue(weather)
            // With a valid reading the arrow starts fully opaque instead of taking the inspector's
            // alpha.
            alpha = 1f
            val trend = WeatherUtil.selectTrend(weather)
            if (!trend.isNaN()) {
                val absTrend = abs(trend)
                showArrow = true
                // Steep trends, the same ones that get the 70-degree tilt, switch the arrow to a
                // fixed tint at 0.7 alpha.
                if (absTrend > 0.6666667f) {
                    color = 0xFC5052
                    alpha = 0.7f
                }
                // Degrees to radians; a NaN trend skips this, so the arrow stays hidden and keeps
                // its previous rotation.
                arrow.rotation = (trendToAngle(trend) * PI / 180.0f).toFloat()
            }

        } else {
            s += "?"
        }
        valueText.setText(s)
        arrow.setVisible(showArrow)
        applyColors()
        // Text length and arrow visibility may have changed, so the layout is recomputed.
        container.invalidate()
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
