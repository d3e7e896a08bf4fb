/*
 * Ties a location and a moment to the day and weather they show. A change of either recomputes the
 * day and dispatches onChange. loadWeather fetches weather JSON and stores any location info it
 * carries in LocationInfoCollection. It then tells the location to change, which runs update
 * again.
 */
package yo.lib.mp.model.moment

import core.AppLog
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.location.EarthPosition
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerInfo
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.Weather
import yo.lib.mp.model.weather.WeatherManager

/**
 * What the main screen shows of its [location] at its [moment]: the [day] and the [weather], which
 * [loadWeather] takes from the weather server. [onChange] tells of a change of any of them.
 */
class MomentModel(val location: Location) {
    val onChange = Signal<Event>()
    val moment = Moment()
    val day = Day()
    val weather = Weather()
    private var loadTask: JsonDownloadTask? = null
    private var weatherLocationId: String? = null
    /**
     * One listener serves both the location and the moment, so dispose must remove it from both.
     */
    private val changeListener = EventListener<Event> { update() }

    init {
        location.onChange.add(changeListener)
        moment.onChange.add(changeListener)
        // Computes the day at once, so it is set before any change arrives.
        update()
    }

    /**
     * Loads the location's current weather, and what the server tells of the location. A failed load leaves the
     * weather with its error.
     */
    fun loadWeather() {
        // Only one load runs at a time: a newer call cancels the older one, whose finish handler
        // then returns early.
        loadTask?.cancel()
        val id = location.mainResolvedId
        // Weather for another location is dropped before loading, so the old values never show for
        // the new place.
        if (id != weatherLocationId) {
            weatherLocationId = id
            weather.clear()
            update()
        }
        // While home is unknown the id is null, and the weather stays cleared.
        if (id == null) return
        val task = JsonDownloadTask(WeatherManager.getCurrentWeatherUrl(id))
        loadTask = task
        task.onFinishSignal.add {
            if (task.isCancelled()) return@add
            loadTask = null
            val json = task.json as? JsonObject
            if (json == null) {
                AppLog.warning("Weather load failed, ${task.getError()}")
                weather.setError(task.getError() ?: RsError("error", "No weather"))
            } else {
                (json["location"] as? JsonObject)?.let { LocationInfoCollection.put(readLocation(id, it)) }
                weather.readJson(json)
            }
            // Dispatching through the location runs update(), so the day is recomputed with the
            // position just stored.
            location.dispatchChange()
        }
        task.start()
    }

    private fun update() {
        location.info?.let { day.update(it.getEarthPosition(), moment.updateTime()) }
        onChange.dispatch(Event("change"))
    }

    private fun readLocation(id: String, json: JsonObject): LocationInfo {
        fun string(key: String) = JsonUtils.getStringOrNull(json, key)
        // Missing coordinates become NaN, which makes the day's sunrise and sunset 0.
        fun number(key: String) = (json[key] as? JsonPrimitive)?.floatOrNull ?: Float.NaN
        val server = ServerInfo(
            string("name") ?: id, string("region"), string("country"), string("featureCode"),
            JsonUtils.getBoolean(json, "district", false)
        )
        val info = LocationInfo(id, EarthPosition(number("latitude"), number("longitude")), server)
        info.stationInfo = string("station")?.let { StationInfo(it) }
        return info
    }

    fun dispose() {
        loadTask?.cancel()
        location.onChange.remove(changeListener)
        moment.onChange.remove(changeListener)
    }
}
