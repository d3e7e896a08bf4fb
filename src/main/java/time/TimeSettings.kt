package time

import android.text.format.DateFormat
import core.AndroidApp
import java.util.TimeZone

/**
 * How times are shown: in 24-hour form or with am/pm, in [timeZone].
 */
class TimeSettings(val is24Hour: Boolean, val timeZone: TimeZone) {
    companion object {
        /**
         * The device's settings.
         */
        fun current(): TimeSettings = TimeSettings(DateFormat.is24HourFormat(AndroidApp.getContext()), TimeZone.getDefault())
    }
}
