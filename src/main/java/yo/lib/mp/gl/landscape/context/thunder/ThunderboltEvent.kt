package yo.lib.mp.gl.landscape.context.thunder

import rs.lib.mp.event.Event

/**
 * A thunderbolt at [x], from -1 at the left edge of the sky to 1 at its right; [getUin] tells it from the others.
 */
class Thunderbolt(private val uin: String, val x: Float) {
    fun getUin(): String = uin

    /**
     * E.g. Thunderbolt(uin=bolt1, x=0.5).
     */
    override fun toString(): String = "Thunderbolt(uin=$uin, x=$x)"
}

/**
 * Carries one bolt to each thunder signal.
 */
class ThunderboltEvent(private val bolt: Thunderbolt) : Event("thunderbolt") {
    fun getBolt(): Thunderbolt = bolt
}
