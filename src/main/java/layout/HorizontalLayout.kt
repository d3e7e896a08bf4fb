package layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point

/**
 * Places the visible children of a container in a row, left to right and [gap] apart. The alignment places them
 * across the row: 0 top, 1 bottom, 2 centred.
 */
class HorizontalLayout {
    var gap = 0f
    private var alignment = 0

    fun setAlignment(value: Int) {
        alignment = value
    }

    /**
     * Returns the row's size.
     */
    fun apply(children: List<DisplayObject>): Point {
        // Hidden children are skipped and keep their old positions.
        val visible = children.filter { it.isVisible() }
        // The row's height is the tallest visible child's; 0 with none visible.
        val height = visible.maxOfOrNull { it.getHeight() } ?: 0f
        var x = 0f
        for (child in visible) {
            child.setX(x)
            child.setY(
                when (alignment) {
                    1 -> height - child.getHeight()
                    2 -> (height - child.getHeight()) / 2
                    else -> 0f
                }
            )
            x += child.getWidth() + gap
        }
        // The gap after the last child is left out. Example: widths 10 and 20 with gap 5 give x 0
        // and 15 and a width of 35.
        return Point(if (visible.isEmpty()) 0f else x - gap, height)
    }
}
