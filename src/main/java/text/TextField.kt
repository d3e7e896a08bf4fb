package text

import android.graphics.Paint
import rs.lib.mp.pixi.DisplayObject

/**
 * A line or a few lines of text. Its size is measured with the format's font: words wrap at [setMaxWidth]
 * into at most [setMaxLines] lines; without a max width the text stays on its own lines.
 */
open class TextField(private var format: TextFormat) : DisplayObject() {
    /**
     * 0 left, 1 centre, 2 right.
     */
    var textAlign = 0
    private var text = ""
    /**
     * NaN means no wrapping.
     */
    private var maxWidth = Float.NaN
    private var maxLines = Int.MAX_VALUE
    private var lines: List<String> = emptyList()
    private var measuredWidth = 0f
    private var invalid = true
    private val paint = Paint()

    init {
        // The colour is taken from the format here; a later change of format.color does not reach
        // the field.
        setColor(format.color)
    }

    fun getText(): String = text

    fun setText(value: String) {
        if (text == value) return
        text = value
        invalid = true
    }

    fun getTextStyle(): TextFormat = format

    fun setTextStyle(value: TextFormat) {
        format = value
        setColor(value.color)
        invalid = true
    }

    fun setMaxWidth(value: Float) {
        maxWidth = value
        invalid = true
    }

    fun setMaxLines(value: Int) {
        maxLines = value
        invalid = true
    }

    /**
     * The text as it is laid out, a string a line.
     */
    fun getLines(): List<String> {
        validate()
        return lines
    }

    /**
     * Multiplies the text's colour by an RGB colour.
     */
    fun setMultColor(value: Int) {
        val ct = requestColorTransform()
        // 0xff8000 gives multipliers 1, 0.5 and 0.
        ct[0] = (value shr 16 and 0xff) / 255f
        ct[1] = (value shr 8 and 0xff) / 255f
        ct[2] = (value and 0xff) / 255f
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
        applyColorTransform()
    }

    fun validate() {
        if (!invalid) return
        invalid = false
        // Set on each layout, as the format can change.
        paint.typeface = format.font
        paint.textSize = format.getFontSize()
        val out = ArrayList<String>()
        // Each '\n' starts a new line; an empty paragraph gives an empty line.
        for (paragraph in text.split('\n')) {
            if (maxWidth.isNaN()) {
                out.add(paragraph)
                continue
            }
            var line = ""
            for (word in paragraph.split(' ')) {
                val next = if (line.isEmpty()) word else "$line $word"
                // A word wider than maxWidth still gets a line of its own; words are never split.
                if (line.isNotEmpty() && paint.measureText(next) > maxWidth) {
                    out.add(line)
                    line = word
                } else {
                    line = next
                }
            }
            out.add(line)
        }
        // Lines past maxLines are dropped, with no ellipsis.
        lines = out.take(maxLines)
        measuredWidth = lines.maxOfOrNull { paint.measureText(it) } ?: 0f
    }

    override fun getWidth(): Float {
        validate()
        return measuredWidth
    }

    override fun getHeight(): Float {
        validate()
        // Three lines at 20 px spacing give 60 px.
        return lines.size * paint.fontSpacing
    }
}
