package rs.lib.mp.gl.display

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointerEvent

/**
 * Tells its handler of the taps on a display object: a release over it that was not dragged.
 */
class TapListener {
    interface Handler {
        fun handle(e: PointerEvent)
    }

    private var target: DisplayObject? = null
    private var handler: Handler? = null

    /**
     * Taps released off the target are ignored: isHit must still be true.
     */
    private val motionListener = EventListener<PointerEvent> { e ->
        if (e.isTap() && target?.isHit == true) handler?.handle(e)
    }

    fun attach(target: DisplayObject, handler: Handler) {
        // Detaching first keeps one listener from serving two targets.
        detach()
        this.target = target
        this.handler = handler
        target.onMotion.add(motionListener)
    }

    fun detach() {
        target?.onMotion?.remove(motionListener)
        target = null
        handler = null
    }
}
