package yo.lib.mp.model.landscape.eggHunt

import rs.lib.mp.event.Signal

/**
 * An egg of the Easter egg hunt: its [color], its spots' [spotColor] and whether they show, and whether the user has
 * found it; [onChange] tells when it is found or lost again.
 */
class Egg(val color: Int, val spotColor: Int, val spotsVisible: Boolean) {
    val onChange = Signal<Any?>()

    var isFound = false
        set(value) {
            // Setting the same value again sends no signal.
            if (field == value) return
            field = value
            onChange.dispatch(null)
        }
}
