/*
 * Receives each value that a Signal dispatches to it.
 */
package rs.lib.mp.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}
