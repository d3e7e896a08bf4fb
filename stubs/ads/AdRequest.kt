// Stand-in for the ad network's SDK: an ad request and its builder.
package ads

import android.location.Location

class AdRequest(val location: Location?, val isNonPersonalized: Boolean, val unitId: String? = null) {
    class Builder {
        private var location: Location? = null
        private var nonPersonalized = false

        fun setLocation(value: Location) {
            location = value
        }

        fun setNonPersonalized() {
            nonPersonalized = true
        }

        fun build(): AdRequest = AdRequest(location, nonPersonalized)
    }
}
