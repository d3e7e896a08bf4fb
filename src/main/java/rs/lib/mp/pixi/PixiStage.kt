/*
 * A root display container bound to one renderer. It registers itself by a platform id in a shared
 * map and holds the render target, theme, background colour and view size. It passes frame and
 * display events to signals and pointer events to a lazily built input router. Children added or
 * removed directly have their stage root set to this stage or cleared. A 12-hour timer drives
 * onHalfDayTick until disposal; disposal unregisters the stage and releases its texture manager,
 * render target, input manager, GL display and timer.
 */
package rs.lib.mp.pixi

import core.Platform
import input.InputManager
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.GlDisplay
import texture.TextureManager
import time.Timer
import ui.Theme

open class PixiStage(val renderer: MpPixiRenderer) : DisplayObjectContainer() {
    interface Factory {
        fun create(renderer: MpPixiRenderer): PixiStage
    }

    private var renderTarget: PixiRenderTarget? = null

    /**
     * Throws if setRenderTarget was never called, or if disposal has cleared the target.
     */
    fun requireRenderTarget(): PixiRenderTarget {
        return renderTarget ?: error("Required value was null.")
    }

    fun setRenderTarget(value: PixiRenderTarget) {
        renderTarget = value
        // The lazy textureManager is created here if nothing has used it yet, so it always gets
        // the same target as the stage.
        textureManager.setRenderTarget(value)
    }

    private var theme: Theme? = null

    /**
     * The look of the UI on this stage: its colours, alpha, fonts and scale.
     */
    fun getTheme(): Theme = theme ?: error("Required value was null.")

    fun setTheme(value: Theme) {
        theme = value
    }

    var portrait: Boolean = false
        private set

    private var color = 0

    /**
     * Splits a 0xRRGGBB value into 0..1 floats in rgbFloats; for example 0xFF8000 gives 1.0, about
     * 0.502 and 0.0.
     */
    override fun setColor(value: Int) {
        color = value
        rgbFloats[0] = ((color shr 16) and 0xFF) / 255f
        rgbFloats[1] = ((color shr 8) and 0xFF) / 255f
        rgbFloats[2] = (color and 0xFF) / 255f
    }

    var viewWidth: Int = 0
        private set
    var viewHeight: Int = 0
        private set

    fun setViewSize(width: Int, height: Int) {
        // An unchanged size returns early, so onResize fires only on a real change; a square view
        // counts as portrait.
        if (viewWidth == width && viewHeight == height) return
        viewWidth = width
        viewHeight = height
        portrait = width <= height
        onResize.dispatch(null)
    }

    fun dispatchFrameEvent(glEvent: FrameGlEvent) {
        frameEvents.dispatch(glEvent)
    }

    fun dispatchDisplayEvent(glEvent: DisplayGlEvent) {
        displayEvents.dispatch(glEvent)
    }

    fun dispatchRsEvent(rsEvent: PointerEvent, t: Long) {
        // Pointer events skip the signals and go straight to the input router, which is created on
        // the first event.
        inputRouter.handleEvent(rsEvent, t)
    }

    val displayEvents = Signal<DisplayGlEvent>()
    val frameEvents = Signal<FrameGlEvent>()

    /**
     * The key this stage is stored under in stagesById; getCurrent finds the stage only when
     * Platform.uniqueId() returns the same value at its call.
     */
    private val stageId = Platform.uniqueId()

    private val halfDayTickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            onHalfDayTick.dispatch(null)
        }
    }
    private val halfDayTimer: Timer

    init {
        // Registering in the constructor lets getCurrent return the stage before any other setup
        // call.
        stagesById[stageId] = this
        stage = this
        // Fires onHalfDayTick every 12 hours (43,200,000 ms).
        halfDayTimer = Timer(12 * 3600_000L)
        halfDayTimer.onTick.add(halfDayTickListener)
        halfDayTimer.start()
        setInteractive(true)
    }

    val v = ColorUtil.createTransform()
    val strokeColor = ColorUtil.createTransform()
    val shadowColor = ColorUtil.createTransform()

    val onResize = Signal<Any?>()

    val glDisplay: GlDisplay by lazy { GlDisplay(this) }
    val onPointerEvent = Signal<Any>()
    val onHalfDayTick = Signal<Any?>()
    val textureManager: TextureManager by lazy {
        TextureCacheFactory.createTextureCache(renderer)
    }

    val inputRouter: StageInputRouter by lazy {
        StageInputRouter(this)
    }

    val inputManager: InputManager by lazy {
        InputManager(
            this
        )
    }


    /**
     * Returns 1 when portrait (width <= height) and 2 otherwise.
     */
    fun getOrientation(): Int {
        return if (portrait) 1 else 2
    }

    override fun doDispose() {
        // Unregistering first means getCurrent no longer returns this stage while its resources
        // are being released.
        stagesById.remove(stageId)
        textureManager.dispose()
        renderTarget?.dispose()
        renderTarget = null
        inputManager.dispose()
        glDisplay.dispose()
        halfDayTimer.onTick.remove(halfDayTickListener)
        halfDayTimer.stop()
    }

    val rgbFloats = floatArrayOf(0f, 0f, 0f)

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.setStageRoot(this)
    }

    override fun addChildAt(
        child: DisplayObject,
        index: Int,
    ) {
        super.addChildAt(child, index)
        child.setStageRoot(this)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.setStageRoot(null)
    }

    /**
     * Only each direct child's updateTransform is called; the stage computes no transform of its
     * own.
     */
    override fun updateTransform() { // cycle through root elements
        val n = children.size
        for (i in 0 until n) {
            (children[i]).updateTransform()
        }
    }

    companion object {
        val stagesById = HashMap<Long, PixiStage>()

        fun getCurrent(): PixiStage {
            // Throws when no stage is registered under the caller's current Platform.uniqueId().
            return stagesById[Platform.uniqueId()] ?: error("Required value was null.")
        }
    }
}
