/*
 * Lays out an optional icon and a text label side by side inside paddings, and colours the label
 * from the stage's theme. init must run before the button is laid out or put on the stage, because
 * the label is created there. On the stage, the label takes the theme's default font.
 */
package controls

import rs.lib.mp.pixi.PixiImage
import resource.ResourceHub
import text.TextField
import text.TextFieldFactory
import text.TextFormat
import kotlin.math.max

/**
 * A button with an icon and a label, [size] high at least, its content within the paddings. The label takes the
 * theme values named by [colorProperty] and [alphaProperty]: [colorMode] 0 multiplies it by the colour, any
 * other fills it with the colour.
 */
class WeatherLinkButton : BaseButton(null) {
    var colorMode = 0
    var alphaProperty = "alpha"
    var colorProperty = "color"
    var paddingLeft = 0f
    var paddingRight = 0f
    var paddingTop = 0f
    var paddingBottom = 0f
    var size = 0f
        set(value) {
            field = value
            invalidate()
        }
    lateinit var label: TextField
        private set
    private var icon: PixiImage? = null
    private var iconColor = 0xffffff

    fun init() {
        label = TextFieldFactory.create(TextFormat(ResourceHub.getFont(), 15))
        addChild(label)
    }

    fun setIcon(image: PixiImage) {
        // Setting the same image again does nothing. A new image replaces the old child and takes
        // the current icon colour.
        if (icon === image) return
        icon?.let { removeChild(it) }
        icon = image
        image.setColor(iconColor)
        addChild(image)
    }

    fun setIconColor(value: Int) {
        iconColor = value
        icon?.setColor(value)
    }

    override fun getTypeName(): String = "WeatherLinkButton"

    override fun doStageAdded() {
        super.doStageAdded()
        label.setTextStyle(requireStage().getTheme().getFonts().getDefaultFont())
        invalidate()
    }

    override fun doLayout() {
        val icon = icon
        val contentHeight = max(icon?.getHeight() ?: 0f, label.getHeight())
        // For example, with size 40, an icon 24 by 24, a label 60 by 18 and all paddings 8, the
        // height is max(40, 8+24+8) = 40. The icon sits at (8, 8), the label at x 40 and y 11, and
        // the width is 40+60+8 = 108.
        val height = max(size, paddingTop + contentHeight + paddingBottom)
        var x = paddingLeft
        if (icon != null) {
            icon.setX(x)
            icon.setY((height - icon.getHeight()) / 2)
            // paddingLeft also serves as the gap between the icon and the label.
            x += icon.getWidth() + paddingLeft
        }
        label.setX(x)
        label.setY((height - label.getHeight()) / 2)
        setMeasuredSize(x + label.getWidth() + paddingRight, height)
        // Off the stage there is no theme, so the label's colour and alpha stay as they were.
        val theme = stage?.getTheme() ?: return
        val color = theme.getInt(colorProperty)
        if (colorMode == 0) label.setMultColor(color) else label.setColor(color)
        label.alpha = theme.getFloat(alphaProperty)
    }
}
