package analytics

import core.AppLog

/**
 * Records the app's usage events in its log.
 */
object Analytics {
    /**
     * Without params only the name is logged; with them, the map's own string form follows after a
     * comma.
     */
    fun logEvent(name: String, params: Map<String, String?>? = null) {
        AppLog.info("Analytics event $name" + (params?.let { ", $it" } ?: ""))
    }
}
