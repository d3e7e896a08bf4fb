package kd

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle

/**
 * Animates a creature's body shown in a container: plays named animations on tracks, chooses the body's profile, and
 * tells through [getOnLoopComplete] when a looped animation has played once more.
 */
abstract class BaseAnimator(container: DisplayObjectContainer) {
    /**
     * Made once per animator, so listeners stay added across animations until removed.
     */
    private val onLoopComplete = Signal<Any?>()

    fun getOnLoopComplete(): Signal<Any?> = onLoopComplete

    abstract fun playAnimation(track: Int, name: String, loop: Boolean, restart: Boolean, transitionTime: Float, animationSpeed: Float)

    abstract fun selectProfile(id: String)

    abstract fun release()

    abstract fun getBounds(): Rectangle

    abstract fun setPlay(value: Boolean)
}
