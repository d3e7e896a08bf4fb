// Stand-in for the skeletal-animation runtime's track entry (spine): one animation played on a skeleton's
// track, with its duration from the skeleton file, time scale, mix, loop, completion and completion events.
package spine

import kotlin.math.floor
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEvent

/**
 * An animation of [duration] seconds on a track; an empty track (no [name]) is what an unknown animation gives.
 */
class AnimTrack internal constructor(private val name: String?, private val duration: Float, private var loop: Boolean) {
    private var trackTime = 0f
    private var timeScale = 1f
    private var mixDuration = 0f
    private var listener: SpineAnimationStateListener? = null

    fun isEmpty(): Boolean = name == null

    fun getAnimationName(): String? = name

    fun getDuration(): Float = duration

    /**
     * Seconds of animation played since the track started.
     */
    fun getTrackTime(): Float = trackTime

    /**
     * The time within the animation: a looping one starts again at its end.
     */
    fun getAnimationTime(): Float = if (loop && duration > 0f) trackTime % duration else minOf(trackTime, duration)

    fun isComplete(): Boolean = trackTime >= duration

    /**
     * Seconds of animation left to the end of the animation (of its current loop).
     */
    fun timeLeft(): Float = duration - getAnimationTime()

    fun setLoop(value: Boolean) {
        loop = value
    }

    fun setTimeScale(value: Float) {
        timeScale = value
    }

    fun setMixDuration(value: Float) {
        mixDuration = value
    }

    fun setListener(value: SpineAnimationStateListener) {
        listener = value
    }

    /**
     * Plays [seconds] of real time at the track's time scale. With [ending] (an animation waits after this one)
     * the track stops at the end of the animation (of its loop) and gives back the seconds left over; else -1.
     */
    internal fun update(seconds: Float, ending: Boolean): Float {
        val before = trackTime
        var after = before + seconds * timeScale
        var rest = -1f
        if (ending) {
            val end = if (loop) (floor(before / duration) + 1) * duration else duration
            if (after >= end) {
                rest = if (before >= end) seconds else seconds - (end - before) / timeScale
                after = maxOf(before, end)
            }
        }
        trackTime = after
        val completed = if (loop) floor(after / duration) > floor(before / duration) else before < duration && after >= duration
        if (completed) listener?.onEvent(SpineTrackEvent(this))
        return rest
    }
}
