package util.check

import java.io.IOException
import java.io.InputStream

import core.DebugFlags
import text.Encodings

/**
 * Utility methods for throwing exceptions that check for
 * references that must be non-null or certain boolean states that
 * must be true.
 */
object Preconditions {
    /**
     * Throws an exception with the provided message if the expression
     * evaluates to `true` and debug state is enabled.
     *
     * @param expression expression to be evaluated
     * @param message    message to provide on exception
     */
    @JvmStatic
    fun failIfTrue(expression: Boolean, message: String?) {
        // Only throws when DebugFlags.enabled is set; the other checks depend on DebugFlags.strict
        // instead, so the two flags act independently.
        if (expression) {
            if (DebugFlags.enabled) {
                throw RuntimeException(message)
            }
        }
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling
     * method is not null.
     *
     * @param reference an object reference
     * @param message   a message to display if reference is null
     */
    @JvmStatic
    fun failIfNull(reference: Any?, message: String?) {
        // With strict mode off a null passes silently, so callers must still handle null
        // afterwards.
        if (reference == null) {
            if (DebugFlags.strict) {
                throw RuntimeException(message)
            }
        }
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling
     * method is null.
     *
     * @param reference an object reference
     * @param message   a message to display if reference is not null
     */
    @JvmStatic
    fun failIfNotNull(reference: Any?, message: String?) {
        if (reference != null) {
            if (DebugFlags.strict) {
                throw RuntimeException(message)
            }
        }
    }

    /**
     * Throws a [RuntimeException] if the given `expression` is false and strict mode is
     * enabled.
     *
     * @param expression boolean state to be checked
     * @param message    message to provide on exception
     */
    @JvmStatic
    fun failIfFalse(expression: Boolean, message: String?) {
        if (!expression) {
            if (DebugFlags.strict) {
                throw RuntimeException(message)
            }
        }
    }

    @JvmStatic
    fun containsValue(list: Array<String>, value: String): Boolean {
        // An empty array returns false without entering the loop.
        if (list.isEmpty()) return false
        for (s in list) {
            if (s == value) return true
        }
        return false
    }

    @JvmStatic
    fun readStreamAsString(stream: InputStream): String? {
        return try {
            String(stream.readBytes(), Encodings.standard)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Rethrows the exception wrapped in a [RuntimeException] only when strict mode is enabled.
     * @param e Exception
     */
    fun reportException(e: Exception?) {
        // With strict mode off the exception is dropped without being logged.
        if (DebugFlags.strict) {
            throw RuntimeException(e)
        }
    }

    @JvmStatic
    fun equalsNullSafe(a: Any?, b: Any?): Boolean {
        // Two nulls count as equal; otherwise equals() of a decides.
        if (a == null) return b == null
        if (b == null) return false
        return a == b
    }
}
