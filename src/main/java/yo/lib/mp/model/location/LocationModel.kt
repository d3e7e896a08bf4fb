package yo.lib.mp.model.location

import yo.lib.mp.model.YoModel

/**
 * The location that the main screen shows: the location manager's selected one.
 */
class LocationModel {
    private val location = Location()

    fun getLocation(): Location = location
}

class Location {
    /** The selected location's id with "#home" resolved; null while home is not known. */
    val mainResolvedId: String?
        get() = YoModel.locationManager.let { it.resolveId(it.getSelectedId()) }
}
