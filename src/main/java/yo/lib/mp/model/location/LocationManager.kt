package yo.lib.mp.model.location

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The user's locations: the home one and the selected one. An id of "#home" stands for the home location.
 */
class LocationManager {
    val onChange = Signal<Event>()
    private var homeId: String? = null
    /**
     * Starts on the home location, which resolves to null until a home id is set.
     */
    private var selectedId: String? = "#home"
    private var geoLocationEnabled = false

    fun getSelectedId(): String? = selectedId

    fun select(id: String?) {
        // Selecting the same id again dispatches nothing; the other setters keep the same rule.
        if (selectedId == id) return
        selectedId = id
        onChange.dispatch(Event("change"))
    }

    fun setHomeId(id: String?) {
        if (homeId == id) return
        homeId = id
        onChange.dispatch(Event("change"))
    }

    /**
     * Null while no home id is set.
     */
    fun resolveHomeId(): String? = homeId

    /** Home is the place where the device is. */
    fun isGeoLocationEnabled(): Boolean = geoLocationEnabled

    fun setGeoLocationEnabled(value: Boolean) {
        if (geoLocationEnabled == value) return
        geoLocationEnabled = value
        onChange.dispatch(Event("change"))
    }

    /**
     * Only the exact "#home" is resolved; any other id, null included, comes back unchanged.
     */
    fun resolveId(id: String?): String? = if (id == "#home") homeId else id

    /** The real id of a location that is a city (has a known place), else null. */
    fun resolveCityIdOrNull(id: String?): String? = resolveId(id)?.takeIf { LocationInfoCollection.getOrNull(it) != null }
}
