/*
 * Routes pointer events from a PixiStage to display objects. handleEvent picks the nearest
 * interactive object under the point; a press captures it, and later events go to that capture
 * until an UP clears it. dispatchEvent tracks the press point for drag flags and notifies
 * eventDispatcher listeners. It then bubbles the event through interactive ancestors, refreshing
 * each one's hit flag.
 */
package rs.lib.mp.pixi

import input.DragConfig
import kotlin.math.absoluteValue
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

open class StageInputRouter(private val stage: PixiStage) {

	private val eventDispatcher = Signal<Event>()
	private var dragStart: Point? = null
	private var captureTarget: DisplayObject? = null

	/**
	 * True when the point lies on the object or any visible descendant; it tells a captured object
	 * whether the pointer is still over it.
	 */
	private fun hitTestTree(displayObject: DisplayObject?, globalX: Float, globalY: Float): Boolean {
		if (displayObject == null) return false
		if (!displayObject.isVisible()) return false
		if (hitTestLocal(displayObject, globalX, globalY)) return true
		if (displayObject is DisplayObjectContainer) {
			for (child in displayObject.children) {
				if (hitTestTree(child, globalX, globalY)) return true
			}
		}
		return false
	}

	private fun dispatchEvent(target: DisplayObject, event: PointerEvent) {
		if (event.isDown()) {
			dragStart = Point(event.x, event.y)
			event.setDownPoint(dragStart!!)
		} else if (dragStart != null) {
			val dy = event.y - dragStart!!.y
			val dx = event.x - dragStart!!.x
			// If the threshold were 10, moving 12 px right and 3 px down marks draggedX but not
			// draggedY.
			event.setDraggedX((dx.absoluteValue > DragConfig.getThreshold()))
			event.setDraggedY((dy.absoluteValue > DragConfig.getThreshold()))
		}
		event.target = target
		eventDispatcher.dispatch(event)
		// Bubble up through interactive ancestors until a handler stops propagation
		var propagate: DisplayObject? = target
		while (propagate != null) {
			if (propagate.isInteractive()) {
				// Each handler must set continuePropagation again to let the event reach the next
				// interactive ancestor; non-interactive ones are skipped.
				event.continuePropagation = false
				event.target = propagate
				propagate.setHit(hitTestTree(propagate, event.x, event.y))
				propagate.motion(event)
				if (!event.continuePropagation) break
			}
			propagate = propagate.parent
		}
		if (event.isUp()) dragStart = null
	}

	fun handleEvent(event: PointerEvent, timestamp: Long) {
		val type = event.action
		val onStageTarget = findInteractiveTarget(event.x, event.y)
		// Actions other than 0 and 5 go to the captured target, if any
		if (type != PointerEvent.DOWN && type != 5) {
			// A capture removed from the stage falls back to the stage itself; only UP releases
			// the capture, while CANCEL and 6 keep it.
			if (captureTarget?.isOnStage == false) captureTarget = stage
			captureTarget?.let { target ->
				event.target = target
				dispatchEvent(target, event)
				if (type == PointerEvent.UP || type == PointerEvent.CANCEL || type == 6) {
					if (type == PointerEvent.UP) captureTarget = null
				}
				return
			}
		}
		if (type == PointerEvent.DOWN || type == 5) {
			captureTarget = onStageTarget
			onStageTarget.setHit(true)
		}
		// Without a capture, an event that isn't a press reaches only the stage: it is dropped
		// when the point is over an interactive object.
		if (captureTarget == null && onStageTarget !== stage) return
		dispatchEvent(captureTarget ?: onStageTarget, event)
	}

	private fun findInteractiveTarget(globalX: Float, globalY: Float): DisplayObject {
		var target = hitTest(globalX, globalY)
		// Walks up from a hit that is a forced, non-interactive image to its nearest interactive
		// ancestor, defaulting to the stage.
		while (target != null && !target.isInteractive()) {
			target = target.parent
		}
		return target ?: stage
	}

	// Maps the global point into local space through the inverse world transform
	private fun hitTestLocal(displayObject: DisplayObject, globalX: Float, globalY: Float): Boolean {
		if (!displayObject.wantHitTest()) return false
		val worldTransform = displayObject.worldTransform
		// The matrix is stored row-major as a, c, tx, b, d, ty. With a=d=2, b=c=0, tx=10, ty=20,
		// global (30, 40) maps back to local (10, 10).
		val a = worldTransform[0]
		val b = worldTransform[3]
		val c = worldTransform[1]
		val d = worldTransform[4]
		val tx = worldTransform[2]
		val ty = worldTransform[5]
		val inverseDeterminant = 1f / (a * d - c * b)
		val localX = d * inverseDeterminant * globalX - c * inverseDeterminant * globalY + (c * ty - d * tx) * inverseDeterminant
		val localY = a * inverseDeterminant * globalY - b * inverseDeterminant * globalX + (-ty * a + b * tx) * inverseDeterminant
		return displayObject.hitTest(localX, localY)
	}

	fun getEventDispatcher(): Signal<Event> = eventDispatcher

	fun hitTest(globalX: Float, globalY: Float): DisplayObject? {
		return findHitTarget(stage, globalX, globalY, false)
	}

	// Children of an interactive container (other than the stage) are tested even if they are plain images
	private fun findHitTarget(
		displayObject: DisplayObject,
		globalX: Float,
		globalY: Float,
		forceHitTest: Boolean,
	): DisplayObject? {
		if (!displayObject.isVisible()) return null
		if (displayObject is DisplayObjectContainer) {
			// Children are tried from last to first and descendants before their parent, so the
			// deepest hit among later children wins.
			for (index in displayObject.children.indices.reversed()) {
				val child = displayObject.getChildAt(index)
				val hit = findHitTarget(
					child,
					globalX,
					globalY,
					(displayObject.isInteractive() && displayObject !== stage) || forceHitTest,
				)
				if (hit != null) return hit
			}
		}
		// A container itself is tested only when none of its children was hit.
		if (!displayObject.isInteractive() && !(forceHitTest && displayObject is PixiImage)) return null
		return if (hitTestLocal(displayObject, globalX, globalY)) displayObject else null
	}

	fun isActive(): Boolean = captureTarget != null

	/**
	 * Drops the press in progress: later events no longer go to the object that took it.
	 */
	fun cancel() {
		captureTarget = null
		dragStart = null
	}
}
