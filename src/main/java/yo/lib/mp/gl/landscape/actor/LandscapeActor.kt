package yo.lib.mp.gl.landscape.actor

import geom.Projector
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Shows [content] at a point of the landscape's world (x to the right, y up, z depth). Once placed, the actor
 * follows its world position and the view's projector on every frame; with z-order update on, the nearer of the
 * sibling actors that have it on are drawn over the farther. A tap on an interactive actor is told through [onTap].
 * A script moves the actor ([runScript]).
 */
open class LandscapeActor(protected val landscapeView: LandscapeView, val content: DisplayObject) : DisplayObjectContainer() {
    private var worldX = 0f
    private var worldY = 0f
    private var worldZ = 0f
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

    init {
        addChild(content)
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
        positionInvalid = true
    }

    fun setZOrderUpdateEnabled(value: Boolean) {
        zOrderUpdateEnabled = value
    }

    /**
     * Starts [script] in place of the one running.
     */
    fun runScript(script: ActorScript) {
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
        this.projector = projector
        positionInvalid = false
        setX(projector.toScreenX(worldX, worldZ))
        setY(projector.toScreenY(worldY, worldZ))
        if (zOrderUpdateEnabled) updateZOrder()
    }

    /**
     * Sorts the siblings that have z-order update on by depth, in the places they hold among the others.
     */
    private fun updateZOrder() {
        val siblings = parent?.children ?: return
        val slots = siblings.indices.filter { (siblings[it] as? LandscapeActor)?.zOrderUpdateEnabled == true }
        val sorted = slots.map { siblings[it] as LandscapeActor }.sortedByDescending { it.worldZ }
        slots.forEachIndexed { k, i -> siblings[i] = sorted[k] }
    }

    override fun doUpdateTransform() {
        val placed = projector
        if (positionInvalid || placed != null && placed !== landscapeView.getProjector()) update()
    }

    override fun doMotion(e: PointerEvent) {
        if (e.isTap()) onTap.dispatch(e)
    }
}
