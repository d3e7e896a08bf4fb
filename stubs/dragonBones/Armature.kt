// Stand-in for the DragonBones runtime's armature (skeleton, bones and the animation state that the runtime plays).
// An armature has named animations of given durations in seconds; the one played loops as time advances, and each
// loop that completes is told to the "loopComplete" listeners. It shows as a plain placeholder rectangle.
package dragonBones

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.ColorRect

class Armature(val name: String, private val durations: Map<String, Float>) {
    val display = ColorRect().apply {
        setSize(40f, 60f)
        setColor(0x8b5a2b)
    }
    private val signals = HashMap<String, Signal<Event>>()
    private var animation: String? = null
    private var time = 0f

    fun addEventListener(type: String, listener: EventListener<Event>) {
        signals.getOrPut(type) { Signal() }.add(listener)
    }

    fun removeEventListener(type: String, listener: EventListener<Event>) {
        signals[type]?.remove(listener)
    }

    fun play(animationName: String) {
        animation = animationName
        time = 0f
    }

    fun advanceTime(seconds: Float) {
        val duration = durations[animation]?.takeIf { it > 0f } ?: return
        time += seconds
        while (time >= duration) {
            time -= duration
            signals[LOOP_COMPLETE]?.dispatch(Event(LOOP_COMPLETE))
        }
    }

    companion object {
        const val LOOP_COMPLETE = "loopComplete"
    }
}
