package yo.lib.mp.model.location

/**
 * A location's id and where it is on Earth, with what the server tells of it: its place ([serverInfo]) and the
 * weather station that reports for it ([stationInfo]).
 */
class LocationInfo(val id: String, private val earthPosition: EarthPosition, val serverInfo: ServerInfo = ServerInfo(id)) {
    /**
     * Null until the server names a station.
     */
    var stationInfo: StationInfo? = null

    fun getEarthPosition(): EarthPosition = earthPosition

    /**
     * With the default server info the name is the id, so the title is then the id itself.
     */
    fun formatTitle(): String = serverInfo.name

    /**
     * The region and the country, or null when neither is known.
     */
    fun formatSubtitle(): String? = listOfNotNull(serverInfo.region, serverInfo.country).joinToString(", ").ifEmpty { null }
}

/**
 * NaN coordinates stand for an unknown position; the day's sun times then stay 0.
 */
class EarthPosition(private val latitude: Float, private val longitude: Float) {
    fun getLatitude(): Float = latitude

    fun getLongitude(): Float = longitude
}

/**
 * A place as the server names it. [featureCode] is its geonames feature code ("PPL" a settlement, "PPLX" a part
 * of one, "ADM1" an administrative area); a district is a part of a city.
 */
class ServerInfo(
    val name: String,
    val region: String? = null,
    val country: String? = null,
    val featureCode: String? = null,
    private val district: Boolean = false,
) {
    fun isDistrict(): Boolean = district
}

class StationInfo(val name: String)
