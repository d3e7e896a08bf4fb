package core

import android.util.Log

/**
 * The app's log. Every line goes to the Android log under one tag.
 */
object AppLog {
    private const val TAG = "app"

    fun log(message: String?) {
        // A null message is logged as the text "null".
        Log.d(TAG, message.toString())
    }

    fun debug(message: String?) {
        Log.d(TAG, message.toString())
    }

    fun info(message: String?) {
        Log.i(TAG, message.toString())
    }

    fun warning(message: String?) {
        Log.w(TAG, message.toString())
    }

    fun error(message: String?) {
        Log.e(TAG, message.toString())
    }

    fun severe(message: String?, details: String? = null) {
        // With details, the line is "message, details".
        Log.e(TAG, if (details == null) message.toString() else "$message, $details")
    }

    fun stackTraceToString(t: Throwable): String = t.stackTraceToString()

    /**
     * The stack of [t]; with [skipFirst] the frame that created it (the caller's own line) is left out.
     */
    fun formatStackTrace(t: Throwable, skipFirst: Boolean): String {
        val frames = t.stackTrace.asList()
        // Each frame goes on its own line after "    at ". For example, three frames with
        // skipFirst give two lines.
        return frames.drop(if (skipFirst) 1 else 0).joinToString("\n") { "    at $it" }
    }

    fun debug(enabled: Boolean, message: String?) {
        if (enabled) debug(message)
    }
}
