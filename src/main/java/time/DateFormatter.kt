package time

import java.text.SimpleDateFormat
import java.util.Locale

object DateFormatter {
    /**
     * The time of day of [gmt] in the settings' time zone, as "14:05" or "2:05 pm" ("2:05" without [showAmPm]);
     * with [showSeconds] the seconds follow the minutes.
     */
    fun formatTime(settings: TimeSettings, gmt: Long, showSeconds: Boolean, showAmPm: Boolean): String {
        var pattern = if (settings.is24Hour) "HH:mm" else "h:mm"
        if (showSeconds) pattern += ":ss"
        if (!settings.is24Hour && showAmPm) pattern += " a"
        // A new format per call, as SimpleDateFormat is not thread-safe. The am/pm text follows
        // the locale.
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        format.timeZone = settings.timeZone
        return format.format(gmt)
    }
}
