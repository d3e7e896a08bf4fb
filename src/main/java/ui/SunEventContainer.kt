package ui

import layout.HorizontalLayout
import rs.lib.mp.pixi.PixiImage
import text.TextField

/**
 * A sun event's icon with its [label] beside it.
 */
class SunEventContainer(private val icon: PixiImage, val label: TextField) : LayoutContainer(HorizontalLayout()) {
    init {
        addChild(icon)
        addChild(label)
    }

    /**
     * The icon's width, in pixels; it keeps its proportions.
     */
    fun setSize(size: Float) {
        // E.g. size 32 on a 64 px wide region scales both axes by 0.5.
        val scale = size / icon.requireTextureRegion().region.width
        icon.scaleX = scale
        icon.scaleY = scale
        // The gap follows the icon size: 32 gives 8.
        layout!!.gap = size / 4
        invalidate()
    }

    fun setColorLight(color: Int) {
        icon.setColor(color)
        label.setMultColor(color)
    }
}
