/*
 * Turns a Weather's fields into display text, falling back to "?" when a value is NaN.
 * Temperature, visibility and update time also fall back when have is false. Labels and units go
 * through LocalizedStrings.
 */
package yo.lib.mp.model.weather

import i18n.LocalizedStrings
import kotlin.math.roundToInt

/**
 * The weather's values as the app shows them.
 */
object WeatherUtil {
    /**
     * "1013 hPa"; "?" without a value.
     */
    fun formatPressureValue(weather: Weather): String {
        val pressure = weather.pressure
        // Only the value is checked, not weather.have; 1013.4 rounds to "1013 hPa".
        return if (pressure.isProvided()) pressure.value.roundToInt().toString() + " hPa" else "?"
    }

    /**
     * The pressure's trend, NaN when unknown.
     */
    fun selectTrend(weather: Weather): Float = weather.pressure.trend

    fun formatTemperature(weather: Weather, showUnit: Boolean, showDecimals: Boolean): String =
        formatTemperature(weather, weather.temperature, showUnit, showDecimals)

    /**
     * "12°" (with [showDecimals] "12.4°", with [showUnit] "12°C"); "?" without a value.
     */
    fun formatTemperature(weather: Weather, temperature: WeatherValue, showUnit: Boolean, showDecimals: Boolean): String {
        if (!weather.have || !temperature.isProvided()) return "?"
        // String.format uses the default locale, so the separator may be a comma: 12.44 gives
        // "12.4". Without decimals, 12.5 rounds to "13".
        val number = if (showDecimals) String.format("%.1f", temperature.value) else temperature.value.roundToInt().toString()
        return number + "°" + if (showUnit) "C" else ""
    }

    fun formatVisibility(weather: Weather): String {
        val label = LocalizedStrings.get("Visibility") + " "
        val visibility = weather.visibility
        if (!weather.have || !visibility.isProvided()) return "$label?"
        // Below 1000 the value is shown in metres, so 850 gives "850 m". From 1000 it is divided
        // into kilometres, so 12400 gives "12 km".
        if (visibility.value < 1000) return label + visibility.value.roundToInt() + " " + LocalizedStrings.get("m")
        return label + (visibility.value / 1000).roundToInt() + " " + LocalizedStrings.get("km")
    }

    /**
     * How long before [time] the weather was observed, e.g. "Updated 5 min ago".
     */
    fun formatUpdateTime(weather: Weather, time: Long): String {
        if (!weather.have) return LocalizedStrings.get("Updated") + " ?"
        // Milliseconds are truncated to whole minutes, so 5.9 minutes shows as 5. A time before
        // updateTime gives a negative count, which also takes the "just now" branch.
        val minutes = (time - weather.updateTime) / 60000
        if (minutes < 1) return LocalizedStrings.get("Updated just now")
        return LocalizedStrings.format("Updated {0} min ago", minutes.toString())
    }
}
