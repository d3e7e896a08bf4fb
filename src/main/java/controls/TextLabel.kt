package controls

import resource.ResourceHub
import text.TextFieldFactory
import text.TextFormat
import ui.LayoutContainer
import ui.Theme

/**
 * A line of text that takes its look from a theme: each effect names a theme value that it applies, "alpha"
 * its alpha and "color" its colour. [apply] lays it out at once.
 */
class TextLabel : LayoutContainer() {
    /**
     * 15 is the default size until setFont changes the style.
     */
    val textField = TextFieldFactory.create(TextFormat(ResourceHub.getFont(), 15))
    private var primaryEffect: String? = null
    private var secondaryEffect: String? = null
    private var theme: Theme? = null

    init {
        addChild(textField)
    }

    fun setPrimaryEffect(value: String) {
        primaryEffect = value
        invalidate()
    }

    fun setSecondaryEffect(value: String) {
        secondaryEffect = value
        invalidate()
    }

    fun setEnabled(value: Boolean) {
        // An enabled label is an interactive one.
        setInteractive(value)
    }

    fun setFont(value: TextFormat) {
        textField.setTextStyle(value)
        invalidate()
    }

    fun setTheme(value: Theme) {
        theme = value
        invalidate()
    }

    fun setText(value: String) {
        textField.setText(value)
        invalidate()
    }

    fun apply() {
        // This lays the label out now instead of waiting for the next layout pass.
        validate()
    }

    override fun doLayout() {
        setMeasuredSize(textField.getWidth(), textField.getHeight())
        // Without a theme only the size is measured and no effect is applied.
        val theme = theme ?: return
        // The primary effect applies before the secondary. Names other than "alpha" and "color" do
        // nothing.
        for (effect in listOfNotNull(primaryEffect, secondaryEffect)) {
            when (effect) {
                "alpha" -> textField.alpha = theme.getFloat(effect)
                "color" -> textField.setMultColor(theme.getInt(effect))
            }
        }
    }
}
