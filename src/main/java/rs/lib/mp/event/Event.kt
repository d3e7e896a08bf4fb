/*
 * An event that carries only its name, for example "change".
 */
package rs.lib.mp.event

open class Event(val type: String)
