package yo.lib.mp.model.location

import yo.lib.mp.model.YoModel

/**
 * The location that the main screen shows.
 */
class LocationModel {
    private val location = Location()

    fun getLocation(): Location = location
}

class Location {
    /** The selected location's id with "#home" resolved; null while home is not known. */
    var mainResolvedId: String? = null
        private set

    fun select(id: String) {
        mainResolvedId = if (id == "#home") YoModel.locationManager.resolveHomeId() else id
    }
}
