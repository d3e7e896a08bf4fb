package rs.lib.mp.spine

import spine.AnimTrack

/**
 * Hears a skeleton's animation track: it is told when the track completes an animation (each loop of a looping one).
 */
interface SpineAnimationStateListener {
    fun onEvent(event: SpineTrackEvent)
}

/**
 * Carries only the track that completed.
 */
class SpineTrackEvent(val track: AnimTrack)
