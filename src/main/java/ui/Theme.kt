package ui

import resource.ResourceHub
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import text.TextFormat

/**
 * The look of the UI on the stage: named values ("color" an RGB int, "alpha" a float), the fonts and the UI
 * scale (stage pixels per dp). [getOnChange] tells of a changed value.
 */
class Theme(private val uiScale: Float) {
    private val onChange = Signal<Event>()
    private val values = hashMapOf<String, Any>("color" to 0xffffff, "alpha" to 1f)
    private val fonts = Fonts(uiScale)

    fun getUiScale(): Float = uiScale

    fun getOnChange(): Signal<Event> = onChange

    fun getFonts(): Fonts = fonts

    /**
     * A name never set, or one holding another type, makes the cast throw.
     */
    fun getInt(name: String): Int = values[name] as Int

    fun getFloat(name: String): Float = values[name] as Float

    fun set(name: String, value: Any) {
        // An equal value is not stored again and dispatches no change.
        if (values[name] == value) return
        values[name] = value
        // The event does not say which name changed; listeners reread what they need.
        onChange.dispatch(Event("change"))
    }

    /**
     * The UI's text formats, in the app's font, sized by the UI scale.
     */
    class Fonts(scale: Float) {
        /**
         * Sizes are the base size times the UI scale, truncated: at 1.5 the title is 27 and the
         * temperature 60.
         */
        private val titleFont = TextFormat(ResourceHub.getFont(), (18 * scale).toInt())
        private val subtitleFont = TextFormat(ResourceHub.getFont(), (14 * scale).toInt())
        private val defaultFont = TextFormat(ResourceHub.getFont(), (15 * scale).toInt())
        private val temperatureFont = TextFormat(ResourceHub.getFont(), (40 * scale).toInt())

        fun getTitleFont(): TextFormat = titleFont

        fun getSubtitleFont(): TextFormat = subtitleFont

        fun getDefaultFont(): TextFormat = defaultFont

        fun getTemperatureFont(): TextFormat = temperatureFont
    }
}

/**
 * Holds the theme of the main window's UI.
 */
class ThemeManager(uiScale: Float) {
    private val theme = Theme(uiScale)

    fun getTheme(): Theme = theme
}
