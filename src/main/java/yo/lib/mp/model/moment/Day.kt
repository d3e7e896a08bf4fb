package yo.lib.mp.model.moment

import yo.lib.mp.model.location.EarthPosition
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * The day of the moment at the location: when the sun rises and sets.
 */
class Day {
    val sunRiseSetTime = SunRiseSetTime()

    fun update(position: EarthPosition, gmt: Long) {
        sunRiseSetTime.compute(position.getLatitude().toDouble(), position.getLongitude().toDouble(), gmt)
    }
}

/**
 * Sunrise and sunset, GMT, of the local solar day; 0 for one that does not happen that day (polar day or night)
 * or for an unknown position.
 */
class SunRiseSetTime {
    var sunrise = 0L
        private set
    var sunset = 0L
        private set

    /**
     * The sunrise equation: the sun's declination and the equation of time from its mean anomaly, the horizon
     * taken 0.833° below the sun's centre for refraction and the sun's disc.
     */
    fun compute(latitude: Double, longitude: Double, gmt: Long) {
        // Reset first so that an early return leaves no times from the last call.
        sunrise = 0L
        sunset = 0L
        if (latitude.isNaN() || longitude.isNaN()) return
        // The GMT day shifted by the longitude's share of a day: at 90° east, 0.5 days past
        // midnight GMT is 0.75 of the local day.
        val localDay = floor(gmt / DAY_MS + longitude / 360)
        // Mean solar noon at the longitude, in days since J2000
        val noon = UNIX_EPOCH_JD + localDay + 0.5 - J2000 - longitude / 360
        val m = Math.toRadians((357.5291 + 0.98560028 * noon) % 360)
        val center = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m)
        val eclipticLongitude = Math.toRadians((Math.toDegrees(m) + center + 180 + 102.9372) % 360)
        // Solar transit: mean noon corrected by the equation of time.
        val transit = noon + 0.0053 * sin(m) - 0.0069 * sin(2 * eclipticLongitude)
        val declination = asin(sin(eclipticLongitude) * sin(Math.toRadians(23.4397)))
        val phi = Math.toRadians(latitude)
        val cosHourAngle = (sin(Math.toRadians(-0.833)) - sin(phi) * sin(declination)) / (cos(phi) * cos(declination))
        // Outside -1..1 the sun stays above or below the horizon all day, so both times stay 0.
        if (cosHourAngle < -1 || cosHourAngle > 1) return
        // Half the daylight as a share of a day: an hour angle of 90° gives 0.25, six hours on
        // each side of transit.
        val halfDay = Math.toDegrees(acos(cosHourAngle)) / 360
        sunrise = toGmt(transit - halfDay)
        sunset = toGmt(transit + halfDay)
    }

    /**
     * Days since J2000 back to Unix milliseconds.
     */
    private fun toGmt(daysSinceJ2000: Double): Long = ((daysSinceJ2000 + J2000 - UNIX_EPOCH_JD) * DAY_MS).toLong()

    private companion object {
        const val DAY_MS = 86400000.0
        const val UNIX_EPOCH_JD = 2440587.5
        const val J2000 = 2451545.0
    }
}
