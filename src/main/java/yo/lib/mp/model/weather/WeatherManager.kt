package yo.lib.mp.model.weather

import android.net.Uri
import yo.lib.mp.model.YoModel

/**
 * The weather server: on the server root domain, it answers the current weather of a location as JSON.
 */
object WeatherManager {
    /**
     * The id is percent-encoded, so "gn:123" is sent as "gn%3A123".
     */
    fun getCurrentWeatherUrl(locationId: String): String =
        "http://" + YoModel.getRootDomain() + "/weather/current.json?location_id=" + Uri.encode(locationId)

    /**
     * A provider's name in short: its id up to the first dot, capitalised ("metar.example" gives "Metar").
     */
    fun getShortProviderName(providerId: String): String = providerId.substringBefore(".").replaceFirstChar { it.uppercase() }
}
