package errors

import core.AppLog

/**
 * Reports errors that the app survives. The extras set before a report are written with it and then cleared.
 */
object ErrorReporter {
    private val extras = LinkedHashMap<String, Any?>()

    fun setExtra(key: String, value: Any?) {
        extras[key] = value
    }

    fun report(t: Throwable) {
        AppLog.severe("ErrorReporter: $t", if (extras.isEmpty()) null else extras.toString())
        AppLog.error(AppLog.stackTraceToString(t))
        // Extras are cleared after each report, so they go with only the next one.
        extras.clear()
    }
}
