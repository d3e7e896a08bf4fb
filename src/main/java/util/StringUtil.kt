/*
 * Turns an int into its decimal string form.
 */
package util

object StringUtil {
    fun intToString(value: Int): String = value.toString()
}
