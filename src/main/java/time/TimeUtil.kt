package time

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Times are milliseconds, GMT. A date is the start of its day; a time is the time of day.
 * [UNDEFINED] stands for no value.
 */
object TimeUtil {
    const val UNDEFINED = Long.MIN_VALUE

    fun currentGmt(): Long = System.currentTimeMillis()

    fun isUndefined(t: Long): Boolean = t == UNDEFINED

    /** "yyyy-MM-dd"; null or an unreadable text gives [UNDEFINED]. */
    fun parseDate(s: String?): Long = parse(s, "yyyy-MM-dd")

    /** "HH:mm"; null or an unreadable text gives [UNDEFINED]. */
    fun parseTime(s: String?): Long = parse(s, "HH:mm")

    private fun parse(s: String?, pattern: String): Long {
        if (s == null) {
            return UNDEFINED
        }
        val format = SimpleDateFormat(pattern, Locale.US)
        // In GMT a date is the start of its day, and parseTime("01:30") gives 5,400,000.
        format.timeZone = TimeZone.getTimeZone("GMT")
        // Not lenient: month 13 or minute 61 is unreadable rather than rolled over.
        format.isLenient = false
        return try {
            // Text after a readable start is ignored.
            format.parse(s)!!.time
        } catch (e: ParseException) {
            UNDEFINED
        }
    }
}
