package horses

import android.os.SystemClock
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.VectorSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameAnimation
import rs.lib.mp.pixi.MovieClipPlayer
import time.Timer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * One horse of [host] in [area], shown by its [source] actor with the "walk" and "idle" frames of [animations]. It
 * walks from one end of the area to the other (every other horse of the area the other way) and then leaves;
 * [playIdle] makes it stand a while first. It moves only while the landscape plays.
 */
class WalkingHorsePart(
    private val host: WalkingHorsesPart,
    val area: HorseArea,
    index: Int,
    private val animations: List<VectorSource.Animation>,
    name: String
) : LandscapePart(name) {
    val source = Horse(index)
    val labels = ArrayList<String>()
    private var player: MovieClipPlayer? = null
    private var scale = 1f
    private var direction = 1
    private var endX = 0f
    private var walking = false
    private var lastFrameTime = 0L
    /**
     * A single tick after IDLE_MS ends the idle pause.
     */
    private val idleTimer = Timer(IDLE_MS, 1)

    /**
     * After the idle pause the walk frames come back; step keeps the horse moving once the timer
     * stops running.
     */
    private val idleListener = EventListener<Event> { showAnimation("walk") }

    init {
        idleTimer.onTick.add(idleListener)
    }

    inner class Horse(val index: Int) : LandscapeActor(host.getView(), DisplayObjectContainer()) {
        override fun doUpdateTransform() {
            step()
            super.doUpdateTransform()
        }
    }

    fun addLabel(label: String) {
        labels.add(label)
    }

    /**
     * Tints the horse: white leaves its art as it is.
     */
    fun setColor(color: Int) {
        val ct = source.content.requestColorTransform()
        // Red, green and blue, from the top byte down, scale the art's channels. Example: 0xff8000
        // gives 1, about 0.5, 0.
        for (i in 0..2) ct[i] = (color shr (16 - 8 * i) and 0xff) / 255f
        source.content.applyColorTransform()
    }

    fun setScale(value: Float) {
        scale = value
        // A negative scaleX mirrors the art, so the horse faces its direction of walk.
        source.content.scaleX = direction * scale
        source.content.scaleY = scale
    }

    fun play() {
        startWalk()
    }

    /**
     * Places the horse at its end of the area, facing the other, and sets it walking.
     */
    fun startWalk() {
        val k = vectorScale
        // Which way it walks depends on the parity of the area's count, so horses added one after
        // another walk in turns.
        direction = if (area.horseCount % 2 == 1) 1 else -1
        val x1 = if (direction == 1) area.x1 else area.x2
        // Area ends are in vector units; endX and the world x are in pixels, scaled by
        // vectorScale.
        endX = (if (direction == 1) area.x2 else area.x1) * k
        source.setWorldX(x1 * k)
        // Applies the new direction to scaleX.
        setScale(scale)
        walking = true
        showAnimation("walk")
    }

    /**
     * The horse stands for [IDLE_MS], then walks on.
     */
    fun playIdle() {
        showAnimation("idle")
        // reset then start makes a second call restart the full pause.
        idleTimer.reset()
        idleTimer.start()
    }

    private fun showAnimation(name: String) {
        val frames = animations.first { it.name == name }.subTextures
        val container = source.getContainer()
        // The previous clip leaves the container first, so only one animation is ever shown.
        player?.let {
            container.removeChild(it.movieClip)
            it.dispose()
        }
        // The horse stands on its point.
        val clip = FrameAnimation(frames)
        clip.setX(-clip.getWidth() / 2)
        clip.setY(-clip.getHeight())
        container.addChild(clip)
        val value = MovieClipPlayer(clip)
        value.setLoopPlayback(true)
        // A clip made while the landscape is paused stays still until doPlay.
        value.setPlaying(isPlay)
        player = value
    }

    private fun step() {
        val now = SystemClock.uptimeMillis()
        // The first call measures from 0, so dt is huge and that frame is skipped.
        val dt = now - lastFrameTime
        lastFrameTime = now
        // A gap over a second, such as after a pause, moves nothing instead of making the horse
        // jump.
        if (!walking || !isPlay || idleTimer.isRunning() || dt > 1000) return
        // Example: at a vectorScale of 2 and dt 16 ms, 20 * 2 * 0.016 = 0.64 pixels.
        val x = source.getWorldX() + direction * SPEED * vectorScale * dt / 1000f
        // Still short of endX in the walking direction; reaching or passing it ends the walk.
        if ((endX - x) * direction > 0) {
            source.setWorldX(x)
            return
        }
        // Cleared first, so the horse does not move again before it is removed.
        walking = false
        host.removeHorsePart(this)
    }

    override fun createDob(): DisplayObject = source

    override fun doPlay(play: Boolean) {
        player?.setPlaying(play)
        // The idle pause is held while paused, so a stop does not cut it short.
        idleTimer.setPlaying(play)
    }

    override fun doDispose() {
        // The listener comes off before the stop, so no tick can call showAnimation on a disposed
        // actor.
        idleTimer.onTick.remove(idleListener)
        idleTimer.stop()
        player?.dispose()
        source.dispose()
    }

    companion object {
        /**
         * Vector units a second.
         */
        const val SPEED = 20f
        const val IDLE_MS = 3000L
    }
}
