package ui

import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject

/**
 * A button's look: a pressed button is dimmed, and a highlighted one shows a light plate behind its content.
 */
class AlphaSkin(private val button: DisplayObject) {
    /**
     * Hidden until enterHighlight; shown at 30% opacity.
     */
    val highlight = ColorRect().apply {
        name = "highlight"
        alpha = 0.3f
        setVisible(false)
    }

    fun setPressed(value: Boolean) {
        // A pressed button shows at 60% opacity.
        button.alpha = if (value) 0.6f else 1f
    }

    fun enterHighlight() {
        highlight.setVisible(true)
    }

    fun exitHighlight() {
        highlight.setVisible(false)
    }
}
