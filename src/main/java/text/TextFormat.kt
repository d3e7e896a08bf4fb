package text

import android.graphics.Typeface

/**
 * How a text field's text looks: its font, its size in pixels and its colour (0xRRGGBB).
 */
class TextFormat(val font: Typeface, val size: Int, var color: Int = 0xffffff) {
    /**
     * As a float, for Paint.textSize.
     */
    fun getFontSize(): Float = size.toFloat()
}
