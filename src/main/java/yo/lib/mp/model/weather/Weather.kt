package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils

/**
 * The current weather at a location, as the weather server gave it; [have] is false while there is none, and
 * [error] tells why the last load failed.
 */
class Weather {
    var have = false
        private set
    var error: RsError? = null
        private set
    val temperature = WeatherValue()
    val pressure = Pressure()
    val ultraVioletIndex = UvIndex()
    val water = Water()
    val visibility = WeatherValue()
    var link: WeatherLink? = null
        private set
    var providerId: String? = null
        private set
    private var substituted = false

    /**
     * A thunderstorm is observed.
     */
    var thunder = false
        private set

    /**
     * When the weather was observed, GMT.
     */
    var updateTime = 0L
        private set

    /**
     * The weather came from another place than the location's own station.
     */
    fun isSubstituted(): Boolean = substituted

    /**
     * Takes the weather from the server's answer (the README lists its fields).
     */
    fun readJson(json: JsonObject) {
        // Every field below is read anew; one that is missing from the answer gets its empty
        // value.
        have = true
        error = null
        temperature.read(json, "temperature")
        pressure.read(json, "pressure")
        // The trend is read apart from the value; a missing or non-numeric trend gives NaN.
        pressure.trend = (json["pressureTrend"] as? JsonPrimitive)?.floatOrNull ?: Float.NaN
        ultraVioletIndex.read(json, "uvIndex")
        water.swimmingTemperature.read(json, "waterTemperature")
        visibility.read(json, "visibility")
        link = string(json, "link")?.let { WeatherLink(it) }
        providerId = string(json, "provider")
        substituted = JsonUtils.getBoolean(json, "substituted", false)
        thunder = JsonUtils.getBoolean(json, "thunder", false)
        // Milliseconds, GMT; 0 when missing or not a whole number.
        updateTime = (json["updated"] as? JsonPrimitive)?.longOrNull ?: 0L
    }

    /**
     * No weather, because of [e].
     */
    fun setError(e: RsError) {
        // clear also resets error, so the error has to be set after it.
        clear()
        error = e
    }

    /**
     * The measured values are not reset here; they keep the last numbers read.
     */
    fun clear() {
        have = false
        error = null
        link = null
        providerId = null
        substituted = false
        thunder = false
        updateTime = 0L
    }

    /**
     * Only a JSON string counts; a number or boolean under the key gives null.
     */
    private fun string(json: JsonObject, key: String): String? = (json[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}

/**
 * A measured value; NaN when not provided. A text in its place is the value's [error] (a failed sensor, say).
 */
open class WeatherValue {
    var value = Float.NaN
    var error: String? = null

    fun isProvided(): Boolean = !value.isNaN()

    fun read(json: JsonObject, key: String) {
        val primitive = json[key] as? JsonPrimitive
        value = primitive?.floatOrNull ?: Float.NaN
        // Any string under the key is kept as the error, with the value NaN unless the text reads
        // as a number.
        error = primitive?.takeIf { it.isString }?.content
    }
}

/**
 * Pressure in hPa; [trend] is its change, hPa an hour, NaN when unknown.
 */
class Pressure : WeatherValue() {
    var trend = Float.NaN
}

class UvIndex {
    var value = 0
        private set
    private var provided = false

    fun isProvided(): Boolean = provided

    fun read(json: JsonObject, key: String) {
        // A missing or non-integer index reads as 0 with provided false, so isProvided tells it
        // apart from a real 0.
        val index = (json[key] as? JsonPrimitive)?.intOrNull
        provided = index != null
        value = index ?: 0
    }
}

class Water {
    val swimmingTemperature = WeatherValue()
}

/**
 * The weather provider's page for the location.
 */
class WeatherLink(val url: String?)
