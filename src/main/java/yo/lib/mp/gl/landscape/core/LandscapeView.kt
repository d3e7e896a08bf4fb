package yo.lib.mp.gl.landscape.core

import device.DeviceProfile
import geom.Projector
import kotlin.math.tan
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Shows a landscape: its root part [parts] draws into this container. On the stage the view takes the stage's size,
 * attaches the landscape and lays it out again when the size changes. Art is drawn in vector units of
 * [getVectorScale] pixels; the camera has a field of view and a focal distance, and [getProjector] places world
 * points on the view.
 */
class LandscapeView(private val landscape: Landscape) : DisplayObjectContainer() {
    val parts = LandscapePart("parts")
    private var projector = Projector()
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var fovX = 60f
    private var fovY = 40f
    private var pixelScale = 1f
    private var focalDistance = 1000f
    private var attachedStage: PixiStage? = null

    private val resizeListener = EventListener<Any?> { resize() }

    init {
        val root = DisplayObjectContainer()
        root.name = "parts"
        addChild(root)
        parts.setRootDob(root)
    }

    val context: LandscapeContext
        get() = landscape.getContext()

    fun getLandscape(): Landscape = landscape

    /**
     * The horizontal and vertical field of view in degrees.
     */
    fun setFov(x: Float, y: Float) {
        fovX = x
        fovY = y
    }

    fun setPixelScale(value: Float) {
        pixelScale = value
    }

    fun setFocalDistance(value: Float) {
        focalDistance = value
    }

    /**
     * Pixels per vector unit.
     */
    fun getVectorScale(): Float = pixelScale * DeviceProfile.getDpScale()

    fun getProjector(): Projector = projector

    fun setProjector(value: Projector) {
        projector = value
    }

    /**
     * The projector of the field of view, where the ground at the focal distance is at the view's bottom.
     */
    fun createProjector(): Projector {
        val result = Projector()
        // Focal length in pixels: a view 600 wide at 60° gives 300 / tan 30° ≈ 520.
        val fx = viewWidth / 2 / tan(Math.toRadians(fovX / 2.0)).toFloat()
        val fy = viewHeight / 2 / tan(Math.toRadians(fovY / 2.0)).toFloat()
        result.setCenterX(viewWidth / 2)
        result.setFocalLengthX(fx)
        result.setFocalLengthY(fy)
        // For example, a height of 400 with fy 600 and focal distance 1000 gives 400 * 1000 / 600
        // ≈ 667.
        result.setGroundY(viewHeight * focalDistance / fy)
        return result
    }

    override fun getWidth(): Float = viewWidth

    override fun getHeight(): Float = viewHeight

    /**
     * The screen line of the ground at the focal distance.
     */
    fun getBaseY(): Float = projector.toScreenY(0f, focalDistance)

    private fun resize() {
        val stage = attachedStage ?: return
        // Layout runs only when the stage's size really changed.
        if (viewWidth == stage.viewWidth.toFloat() && viewHeight == stage.viewHeight.toFloat()) return
        viewWidth = stage.viewWidth.toFloat()
        viewHeight = stage.viewHeight.toFloat()
        landscape.layout()
    }

    override fun doStageAdded() {
        val stage = checkNotNull(stage)
        attachedStage = stage
        // The size is taken at once; later sizes come through the resize listener.
        viewWidth = stage.viewWidth.toFloat()
        viewHeight = stage.viewHeight.toFloat()
        stage.onResize.add(resizeListener)
    }

    /**
     * The landscape attaches once the whole view, its parts' content too, is on the stage.
     */
    override fun setStageRoot(value: PixiStage?) {
        // Worked out before the super call, so only a move to a different non-null stage attaches
        // the landscape.
        val added = value != null && stage !== value
        super.setStageRoot(value)
        if (added) landscape.attach(checkNotNull(attachedStage))
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(attachedStage)
        // The listener goes first, so no resize reaches the landscape once it is detached.
        stage.onResize.remove(resizeListener)
        landscape.detach(stage)
        attachedStage = null
    }
}
