package yo.lib.mp.model.location

/**
 * A location's id and where it is on Earth.
 */
class LocationInfo(val id: String, private val earthPosition: EarthPosition) {
    fun getEarthPosition(): EarthPosition = earthPosition
}

class EarthPosition(private val latitude: Float, private val longitude: Float) {
    fun getLatitude(): Float = latitude

    fun getLongitude(): Float = longitude
}
