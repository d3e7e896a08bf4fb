package yo.lib.mp.gl.landscape.actor

import geom.Projector
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Shows [content] at a point of the landscape's world (x to the right, y up, z depth). Once placed, the actor
 * follows its world position and the view's projector on every frame; an actor that was given no depth stays in the
 * view's plane, its world x and y in the view's pixels. With z-order update on, the nearer of the sibling actors that
 * have it on are drawn over the farther. A tap on an interactive actor is told through [onTap].
 * A script moves the actor ([runScript]).
 */
open class LandscapeActor(protected val landscapeView: LandscapeView, val content: DisplayObject) : DisplayObjectContainer() {
    private var worldX = 0f
    private var worldY = 0f
    private var worldZ = 0f
    private var hasDepth = false
    private var zOrderUpdateEnabled = false
    private var positionInvalid = false
    private var projector: Projector? = null

    /**
     * The horizontal speed.
     */
    var vx = 0f
    var script: ActorScript? = null
        private set

    val onTap = Signal<PointerEvent>()

    /**
     * The distance its tint is worked out for.
     */
    var distance = Float.NaN

    init {
        addChild(content)
        // On, so the stage calls doUpdateTransform each frame.
        isUpdateEnabled = true
    }

    fun getWorldX(): Float = worldX

    fun setWorldX(value: Float) {
        worldX = value
        positionInvalid = true
    }

    fun setWorldY(value: Float) {
        worldY = value
        positionInvalid = true
    }

    fun getWorldZ(): Float = worldZ

    fun setWorldZ(value: Float) {
        worldZ = value
        // Any z set, even 0, turns on projection for this actor.
        hasDepth = true
        positionInvalid = true
    }

    /**
     * Throws if content is not a container.
     */
    fun getContainer(): DisplayObjectContainer = content as DisplayObjectContainer

    fun getLandscapeVectorScale(): Float = landscapeView.getVectorScale()

    /**
     * Makes the actor a [width] by [height] box, centred on its point, for hits.
     */
    fun autoSizeAndHitArea(width: Int, height: Int) {
        // E.g. 40 by 20 spans x -20 to 20 and y -10 to 10.
        hitRect = Rectangle(-width / 2f, -height / 2f, width.toFloat(), height.toFloat())
    }

    fun setZOrderUpdateEnabled(value: Boolean) {
        zOrderUpdateEnabled = value
    }

    /**
     * Starts [script] in place of the one running.
     */
    fun runScript(script: ActorScript) {
        // The old script finishes before the new one starts.
        this.script?.finish()
        this.script = script
        script.start()
    }

    internal fun tickScript(deltaMs: Long) {
        script?.tick(deltaMs)
    }

    /**
     * Places the actor on the view at its world position.
     */
    fun update() {
        val projector = landscapeView.getProjector()
        // Kept so that a new projector on the view makes the actor place itself again.
        this.projector = projector
        // Cleared here; any world setter marks it again for the next transform pass.
        positionInvalid = false
        // Without depth, world x and y are view pixels as they are.
        setX(if (hasDepth) projector.toScreenX(worldX, worldZ) else worldX)
        setY(if (hasDepth) projector.toScreenY(worldY, worldZ) else worldY)
        if (zOrderUpdateEnabled) updateZOrder()
    }

    /**
     * Sorts the siblings that have z-order update on by depth, in the places they hold among the others.
     */
    private fun updateZOrder() {
        val siblings = parent?.children ?: return
        // The sibling indices of actors with z-order on; all other siblings keep their places.
        val slots = siblings.indices.filter { (siblings[it] as? LandscapeActor)?.zOrderUpdateEnabled == true }
        // Largest z first, so nearer actors are drawn on top; z 10, 3, 7 in slots 1, 4, 5 become
        // 10, 7, 3.
        val sorted = slots.map { siblings[it] as LandscapeActor }.sortedByDescending { it.worldZ }
        // Writes into the parent's child list; the sort keeps the order of equal z.
        slots.forEachIndexed { k, i -> siblings[i] = sorted[k] }
    }

    override fun doUpdateTransform() {
        val placed = projector
        // Places again on a changed position or a new projector; an actor never placed waits for a
        // position set.
        if (positionInvalid || placed != null && placed !== landscapeView.getProjector()) update()
    }

    override fun doMotion(e: PointerEvent) {
        if (e.isTap()) onTap.dispatch(e)
    }
}
