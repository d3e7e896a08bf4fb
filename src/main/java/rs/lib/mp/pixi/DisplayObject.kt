package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.Signal

/**
 * A node of the display tree. Position, pivot, scale and rotation (radians) place it in its parent; a colour
 * transform is composed with the parent's and handed down; an interactive object gets pointer events.
 */
open class DisplayObject {
    var name: String? = null
    var parent: DisplayObjectContainer? = null
        internal set
    var stage: PixiStage? = null
        protected set

    private var posX = 0f
    private var posY = 0f
    var pivotX = 0f
    var pivotY = 0f
    var scaleX = 1f
    var scaleY = 1f
    var rotation = 0f
    var alpha = 1f
    private var visible = true
    private var interactive = false
    private var hit = false
    private var disposed = false

    /**
     * In local units; when set, hit tests use it instead of the object's own bounds.
     */
    var hitRect: Rectangle? = null
    var isRenderable = false
    /**
     * When set, doUpdateTransform runs on every frame.
     */
    var isUpdateEnabled = false

    /**
     * When set, the object is disposed once it is removed from its parent.
     */
    var autodispose = false

    /**
     * Replacing the array marks the transform invalid; editing it in place needs an
     * applyColorTransform call.
     */
    var colorTransform: FloatArray? = null
        set(value) {
            field = value
            applyColorTransform()
        }
    /**
     * When one side is null, this is the very same array as the other side, so never edit it.
     */
    var compositeColorTransform: FloatArray? = null
    var isColorTransformInvalid = false
    /**
     * Reused on every combine, so composing allocates only once.
     */
    private var compositeBuffer: FloatArray? = null

    val onMotion = Signal<PointerEvent>()

    /**
     * worldTransform returns this buffer; the next call overwrites it, so copy the values to keep
     * them.
     */
    private val matrix = FloatArray(6)

    val isOnStage: Boolean
        get() = stage != null

    val isHit: Boolean
        get() = hit

    fun getX(): Float = posX

    fun setX(value: Float) {
        posX = value
    }

    fun getY(): Float = posY

    fun setY(value: Float) {
        posY = value
    }

    /**
     * Returns scaleX only, which differs from scaleY after a non-uniform scale.
     */
    open fun getScale(): Float = scaleX

    open fun setScale(value: Float) {
        scaleX = value
        scaleY = value
    }

    open fun getWidth(): Float = 0f

    open fun setWidth(value: Float) {
    }

    open fun getHeight(): Float = 0f

    open fun setHeight(value: Float) {
    }

    open fun setSize(w: Float, h: Float) {
        setWidth(w)
        setHeight(h)
    }

    fun isVisible(): Boolean = visible

    fun setVisible(value: Boolean) {
        visible = value
    }

    fun isInteractive(): Boolean = interactive

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    fun setHit(value: Boolean) {
        hit = value
    }

    fun isDisposed(): Boolean = disposed

    fun requireParent(): DisplayObjectContainer = parent ?: error("Required value was null.")

    fun requireStage(): PixiStage = stage ?: error("Required value was null.")

    /**
     * The transform from local to stage coordinates as a, c, tx, b, d, ty: x' = a*x + c*y + tx,
     * y' = b*x + d*y + ty.
     */
    val worldTransform: FloatArray
        get() {
            // Recomputed on every read, walking all ancestors.
            val cos = cos(rotation)
            val sin = sin(rotation)
            val a = cos * scaleX
            val b = sin * scaleX
            val c = -sin * scaleY
            val d = cos * scaleY
            // The pivot lands on the position.
            val tx = posX - (a * pivotX + c * pivotY)
            // Example: pivot (10, 0), scale 2, no rotation, position (100, 0) gives tx = 100 - 20
            // = 80.
            val ty = posY - (b * pivotX + d * pivotY)
            val m = matrix
            val p = parent?.worldTransform
            if (p == null) {
                m[0] = a; m[1] = c; m[2] = tx; m[3] = b; m[4] = d; m[5] = ty
            } else {
                // Parent times local, so the local transform applies first.
                m[0] = p[0] * a + p[1] * b
                m[1] = p[0] * c + p[1] * d
                m[2] = p[0] * tx + p[1] * ty + p[2]
                m[3] = p[3] * a + p[4] * b
                m[4] = p[3] * c + p[4] * d
                m[5] = p[3] * tx + p[4] * ty + p[5]
            }
            return m
        }

    /**
     * point and out may be the same object.
     */
    fun localToGlobal(point: Point, out: Point): Point {
        // x and y are read before out is written, which is what lets point and out be the same.
        val m = worldTransform
        val x = point.x
        val y = point.y
        out.x = m[0] * x + m[1] * y + m[2]
        out.y = m[3] * x + m[4] * y + m[5]
        return out
    }

    fun globalToLocal(point: Point, out: Point): Point {
        val m = worldTransform
        // A zero scale makes det zero and the result infinite or NaN.
        val det = m[0] * m[4] - m[1] * m[3]
        val x = point.x - m[2]
        val y = point.y - m[5]
        out.x = (m[4] * x - m[1] * y) / det
        out.y = (m[0] * y - m[3] * x) / det
        return out
    }

    /**
     * Without a hitRect there is no hit test unless a subclass overrides this.
     */
    open fun wantHitTest(): Boolean = hitRect != null

    /**
     * x and y are local.
     */
    open fun hitTest(x: Float, y: Float): Boolean = hitRect?.contains(x, y) ?: false

    fun motion(e: PointerEvent) {
        // The subclass hook runs before outside listeners.
        doMotion(e)
        onMotion.dispatch(e)
    }

    open fun doMotion(e: PointerEvent) {
    }

    /**
     * The object's own transform, created on first use; call applyColorTransform after changing it.
     */
    fun requestColorTransform(): FloatArray {
        // Set through the property, so the object is also marked invalid.
        return colorTransform ?: ColorUtil.createTransform().also { colorTransform = it }
    }

    /**
     * Marks the colour transform of this object (and of its children) to be worked out again on the next frame.
     */
    open fun applyColorTransform() {
        isColorTransformInvalid = true
    }

    /**
     * Fills the object with an RGB colour: the transform keeps alpha and replaces red, green and blue.
     */
    open fun setColor(value: Int) {
        val ct = requestColorTransform()
        // Example: 0xff8000 gives offsets 1, about 0.5 and 0 with zero multipliers, so the old
        // colour is gone.
        ct[0] = 0f
        ct[1] = 0f
        ct[2] = 0f
        ct[3] = 1f
        ct[4] = (value shr 16 and 0xff) / 255f
        ct[5] = (value shr 8 and 0xff) / 255f
        ct[6] = (value and 0xff) / 255f
        ct[7] = 0f
        applyColorTransform()
    }

    open fun updateColorTransform() {
        val own = colorTransform
        val parentColor = parent?.compositeColorTransform
        compositeColorTransform = when {
            // No copy: with one side null, the composite is that same array.
            parentColor == null -> own
            own == null -> parentColor
            else -> ColorUtil.combine(own, parentColor, compositeBuffer ?: ColorUtil.createTransform().also { compositeBuffer = it })
        }
        isColorTransformInvalid = false
    }

    /**
     * Called on every frame, parents before children.
     */
    open fun updateTransform() {
        // Reads the parent's composite, so the parent must have updated earlier in the same frame.
        if (isColorTransformInvalid) updateColorTransform()
        if (isUpdateEnabled) doUpdateTransform()
    }

    open fun doUpdateTransform() {
    }

    /**
     * Sets the stage of this object and its children; null takes them off the stage.
     */
    open fun setStageRoot(value: PixiStage?) {
        // The same stage again fires no callbacks.
        if (stage === value) return
        if (stage != null) {
            // Cleared before doStageRemoved, so the hook sees isOnStage false; a move between
            // stages calls removed, then added.
            stage = null
            doStageRemoved()
        }
        if (value == null) return
        stage = value
        doStageAdded()
    }

    /**
     * Called when the object is added to a parent.
     */
    open fun doAdded() {
    }

    open fun doStageAdded() {
    }

    open fun doStageRemoved() {
    }

    fun dispose() {
        // Repeated calls do nothing, so doDispose runs once.
        if (disposed) return
        disposed = true
        doDispose()
    }

    open fun doDispose() {
    }

    /**
     * What the object was made from, for code that builds more of it later.
     */
    var data: Any? = null
}
