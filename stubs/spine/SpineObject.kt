// Stand-in for the skeletal-animation runtime (spine): a skeleton object with its skins, slot colours and
// animation state. Skeletons come from the placeholder skeleton files that AssetLoadTask reads; the skeleton
// shows as a solid placeholder shape, and its tracks play on the stage's frames.
package spine

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameGlEvent
import rs.lib.mp.pixi.PixiStage

/**
 * A skeleton file: the placeholder shape (colour, width and height in skeleton units, feet at the origin) and the
 * animations by name with their durations in seconds.
 */
class SkeletonData(val path: String, val color: Int, val width: Float, val height: Float, val animations: Map<String, Float>)

class Skeleton(val data: SkeletonData) {
    private var skin: String? = null
    private var scaleX = 1f

    fun getSkin(): String? = skin

    /**
     * Any name is kept here, unlike the Spine runtime, whose setSkin throws for a skin the
     * skeleton lacks.
     */
    fun setSkin(name: String) {
        skin = name
    }

    fun getScaleX(): Float = scaleX

    fun setScaleX(value: Float) {
        scaleX = value
    }
}

/**
 * A skeleton of one of [skeletons] (the first at the start) with its animation tracks, by track index; the first
 * animation of a track plays, the others wait for it in turn.
 */
class SpineObject(private val skeletons: List<SkeletonData>) : DisplayObjectContainer() {
    private var skeleton = Skeleton(skeletons.first())
    private val shape = ColorRect()
    private val state = AnimationState()
    private var playing = true
    private var tintEnabled = false
    private var mixDuration = 0f
    private var fadeLevel = 1f
    private val slotColors = HashMap<String, FloatArray>()
    val tracks = HashMap<Int, MutableList<AnimTrack>>()
    private var frameStage: PixiStage? = null
    private var lastFrameTime = -1L

    private val frameListener = EventListener<FrameGlEvent> {
        val seconds = if (lastFrameTime < 0) 0f else (it.timeMs - lastFrameTime) / 1000f
        lastFrameTime = it.timeMs
        if (playing) state.update(seconds)
    }

    inner class AnimationState {
        private var timeScale = 1f

        fun setTimeScale(value: Float) {
            timeScale = value
        }

        fun getCurrent(index: Int): AnimTrack? = tracks[index]?.firstOrNull()

        /**
         * An animation the skeleton lacks gives an empty track here, unlike Spine's setAnimation,
         * which throws for it.
         */
        fun setAnimation(index: Int, name: String, loop: Boolean): AnimTrack = startAnimation(index, name, loop, false)

        internal fun update(seconds: Float) {
            for (queue in tracks.values.toList()) {
                var rest = seconds * timeScale
                while (rest >= 0f) {
                    // a completion listener may start other animations on the track
                    val track = queue.firstOrNull() ?: break
                    rest = track.update(rest, queue.size > 1)
                    if (rest >= 0f) queue.remove(track)
                }
            }
        }
    }

    init {
        addChild(shape)
        showSkeleton()
    }

    fun getSkeleton(): Skeleton = skeleton

    fun getAnimationState(): AnimationState = state

    /**
     * Switches to the skeleton of the file named [name] (its path, or the end of it, ".skel" may be left out).
     */
    fun loadSkeleton(name: String) {
        val file = "/" + name.removeSuffix(".skel") + ".skel"
        skeleton = Skeleton(skeletons.first { ("/" + it.path).endsWith(file) })
        showSkeleton()
    }

    /**
     * Plays the animation [name] on track [index] at once, or with [queued] after the animations on the track. An
     * animation the skeleton doesn't have gives an empty track and leaves the track as it is.
     */
    fun startAnimation(index: Int, name: String, loop: Boolean, queued: Boolean): AnimTrack {
        val duration = skeleton.data.animations[name] ?: return AnimTrack(null, 0f, loop)
        val track = AnimTrack(name, duration, loop)
        val queue = tracks.getOrPut(index) { ArrayList() }
        if (!queued) queue.clear()
        queue.add(track)
        return track
    }

    fun setPlaying(value: Boolean) {
        playing = value
    }

    fun setTintEnabled(value: Boolean) {
        tintEnabled = value
    }

    /**
     * The mix between animations that don't give their own.
     */
    fun setMixDuration(value: Float) {
        mixDuration = value
    }

    fun setFadeLevel(value: Float) {
        fadeLevel = value
    }

    /**
     * [color] holds the slot's light and dark colours, RGBA each.
     */
    fun setSlotColor(slot: String, color: FloatArray) {
        slotColors[slot] = color
    }

    private fun showSkeleton() {
        val data = skeleton.data
        shape.setColor(data.color)
        shape.setSize(data.width, data.height)
        shape.setX(-data.width / 2)
        shape.setY(-data.height)
    }

    override fun doStageAdded() {
        frameStage = stage
        lastFrameTime = -1L
        stage!!.frameEvents.add(frameListener)
    }

    override fun doStageRemoved() {
        frameStage?.frameEvents?.remove(frameListener)
        frameStage = null
    }
}
