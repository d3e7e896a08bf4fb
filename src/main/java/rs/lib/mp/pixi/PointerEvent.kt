package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * A pointer action at a stage point; actions are Android's MotionEvent ones (0 down, 1 up, 2 move, 3 cancel,
 * 5 and 6 another pointer down and up). [button] is the mouse button, 1 to 3 (3 the secondary one), 0 for touch.
 */
class PointerEvent(val action: Int, val x: Float, val y: Float, private val button: Int = 0) : Event("pointer") {
    var target: DisplayObject? = null
    /**
     * A handler sets this to let the event go on to the next interactive parent.
     */
    var continuePropagation = false
    var consumed = false
    private var downPoint: Point? = null
    /**
     * isTap is false once either flag is set.
     */
    private var draggedX = false
    private var draggedY = false

    fun getButton(): Int = button

    /**
     * Another pointer's down or up (5, 6) matches neither isDown nor isUp.
     */
    fun isDown(): Boolean = action == DOWN

    fun isUp(): Boolean = action == UP

    fun isMove(): Boolean = action == MOVE

    /**
     * A release that was not dragged away from its press point.
     */
    fun isTap(): Boolean = isUp() && !draggedX && !draggedY

    fun getDownPoint(): Point? = downPoint

    fun setDownPoint(value: Point) {
        downPoint = value
    }

    fun setDraggedX(value: Boolean) {
        draggedX = value
    }

    fun setDraggedY(value: Boolean) {
        draggedY = value
    }

    companion object {
        const val DOWN = 0
        const val UP = 1
        const val MOVE = 2
        const val CANCEL = 3
    }
}
