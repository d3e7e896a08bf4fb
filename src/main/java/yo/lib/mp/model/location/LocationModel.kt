package yo.lib.mp.model.location

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel

/**
 * The location that the main screen shows: the location manager's selected one.
 */
class LocationModel {
    private val location = Location()

    fun getLocation(): Location = location

    fun dispose() {
        location.dispose()
    }
}

/**
 * [onChange] tells of another selected location, or of new [info] about it.
 */
class Location {
    val onChange = Signal<Event>()

    /**
     * Any change in the manager (home, selection or geolocation) is passed on as a change of this
     * location.
     */
    private val managerListener = EventListener<Event> { dispatchChange() }

    init {
        // Added on construction; dispose must remove it, or the manager keeps calling this
        // location.
        YoModel.locationManager.onChange.add(managerListener)
    }

    /** The selected location's id with "#home" resolved; null while home is not known. */
    val mainResolvedId: String?
        get() = YoModel.locationManager.let { it.resolveId(it.getSelectedId()) }

    /**
     * What is known of the location; the stub info while nothing is.
     */
    val info: LocationInfo?
        get() = LocationInfoCollection.getOrNull(mainResolvedId) ?: STUB_INFO

    /**
     * No location is chosen, or nothing is known of it yet.
     */
    val isStubLocation: Boolean
        get() = info === STUB_INFO

    /**
     * The home location, found by the device's position.
     */
    val isGeoLocation: Boolean
        get() = YoModel.locationManager.let { it.getSelectedId() == "#home" && it.isGeoLocationEnabled() }

    /**
     * Never null: the stub info stands in while nothing is known.
     */
    fun resolveCityInfo(): LocationInfo? = info

    fun dispatchChange() {
        onChange.dispatch(Event("change"))
    }

    fun dispose() {
        YoModel.locationManager.onChange.remove(managerListener)
    }

    companion object {
        /**
         * isStubLocation compares by identity, so only this instance counts as the stub; its NaN
         * position leaves the sun times at 0.
         */
        private val STUB_INFO = LocationInfo("#stub", EarthPosition(Float.NaN, Float.NaN))
    }
}
