package yo.lib.mp.model.moment

import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The time the main screen shows: live (now) until set to another time.
 */
class Moment {
    val onChange = Signal<Event>()
    private var live = true
    private var time = Platform.currentTimeMillis()

    fun isLive(): Boolean = live

    /**
     * Brings a live moment up to now; gives the moment's time, GMT.
     */
    fun updateTime(): Long {
        // Only a live moment follows the clock; a set time is kept as it is.
        if (live) time = Platform.currentTimeMillis()
        return time
    }

    /**
     * Shows [gmt] instead of now.
     */
    fun setTime(gmt: Long) {
        // This class has no way back to live once a time is set.
        live = false
        time = gmt
        onChange.dispatch(Event("change"))
    }
}
