package rs.lib.mp.event

/**
 * Tells what changed: [delta] describes the change.
 */
class DeltaEvent(val delta: Any) : Event("change")
