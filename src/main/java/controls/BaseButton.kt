package controls

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PointerEvent
import ui.AlphaSkin
import ui.LayoutContainer

/**
 * A button on the stage: pressed while a pointer is down on it, a tap on an enabled one is dispatched to
 * [events]. Without a given skin it gets an [AlphaSkin]; the skin's highlight plate covers the button's area,
 * [hitRect] when set, else its size.
 */
open class BaseButton(skin: AlphaSkin?) : LayoutContainer() {
    private val skin: AlphaSkin = skin ?: AlphaSkin(this)
    val events = Signal<Event>()
    var isEnabled = true
    var isPressable = false

    /**
     * The space kept free at the button's side, in pixels.
     */
    var contentInset = 0

    init {
        // The highlight plate is added first, so later children draw over it.
        addChild(this.skin.highlight)
    }

    open fun getTypeName(): String = "BaseButton"

    fun getSkin(): AlphaSkin = skin

    fun setPressed(value: Boolean) {
        // Nothing looks pressed unless isPressable is set, and it is off by default.
        skin.setPressed(value && isPressable)
    }

    override fun wantHitTest(): Boolean = true

    override fun hitTest(x: Float, y: Float): Boolean {
        // A set hitRect replaces the size check entirely.
        hitRect?.let { return it.contains(x, y) }
        // The right and bottom edges are outside the button.
        return x >= 0 && x < getWidth() && y >= 0 && y < getHeight()
    }

    override fun doMotion(e: PointerEvent) {
        if (!isInteractive()) return
        when {
            e.isDown() -> setPressed(true)
            e.isUp() -> {
                setPressed(false)
                // A disabled button still shows the press but sends no action. The action fires
                // only on release while hit.
                if (isHit && isEnabled) events.dispatch(Event("action"))
            }
        }
    }

    override fun doUpdateTransform() {
        super.doUpdateTransform()
        val highlight = skin.highlight
        // A hidden plate is not moved or sized.
        if (!highlight.isVisible()) return
        // The plate follows the hit area's x. With a right-to-left hit area at -width it starts
        // left of the origin.
        highlight.setX(hitRect?.x ?: 0f)
        highlight.setSize(getWidth(), getHeight())
    }
}
