package rs.lib.mp.pixi

import android.animation.ValueAnimator
import gl.GlSurface
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

/**
 * Drives one stage on the GL surface: creates it with the factory when the surface is created (then
 * onStageReady), gives it the surface size, and updates it on every frame.
 */
open class MpPixiRenderer(private val stageFactory: PixiStage.Factory) : GlSurface.Callback {
    val surface = GlSurface(this)
    val onStageReady = Signal<Any>()
    /**
     * The textures that live on this renderer.
     */
    val textureAtlas = BmpTextureAtlas()
    var stage: PixiStage? = null
        private set
    private var disposed = false

    /**
     * The GL thread's controller: stage and textures are used only there.
     */
    val threadController: ThreadController
        get() = surface.threadController

    fun isDisposed(): Boolean = disposed

    fun requireStage(): PixiStage = stage ?: error("Required value was null.")

    override fun onSurfaceCreated() {
        // After dispose, a recreated surface makes no new stage.
        if (disposed) return
        val value = stageFactory.create(this)
        stage = value
        onStageReady.dispatch(value)
    }

    override fun onSurfaceChanged(width: Int, height: Int) {
        // Size changes before the stage exists are ignored.
        val stage = stage ?: return
        stage.setViewSize(width, height)
        stage.dispatchDisplayEvent(DisplayGlEvent(width, height))
    }

    override fun onDrawFrame(timeMs: Long) {
        val stage = stage ?: return
        // Transforms update before frame listeners hear the frame.
        stage.updateTransform()
        stage.dispatchFrameEvent(FrameGlEvent(timeMs))
    }

    fun dispose() {
        // A second call does nothing.
        if (disposed) return
        disposed = true
        surface.release()
        stage?.dispose()
        stage = null
    }

    fun getThread(): ThreadController = threadController

    /**
     * Animations are off on the device (its animator duration scale is 0), so changes show at once.
     */
    fun isAnimationDisabled(): Boolean = !ValueAnimator.areAnimatorsEnabled()
}
