package app.weather.detail

import device.DeviceProfile
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import text.TextField
import text.TextFieldFactory
import text.TextFormat
import ui.LayoutContainer
import ui.Theme
import yo.lib.mp.model.moment.MomentModel

/**
 * The weather detail rows of [model], one under another. The rows are attached while the inspector is on the
 * stage; they are updated when the model changes, and take the theme's colour ([multColor]) and alpha when the
 * theme changes. A tap on the weather link opens it while the inspector is interactive.
 */
class DetailInspector(val model: MomentModel) : LayoutContainer() {
    /**
     * White leaves the rows untinted until the theme is read.
     */
    var multColor = 0xffffff
        private set
    private val elements = listOf(
        MomentItem(), TemperatureItem(), PressureItem(), SunriseItem(), SunsetItem(),
        UvIndexItem(), WaterItem(), VisibilityItem(), UpdateTimeItem(), WeatherLinkItem()
    )
    /**
     * Each text field is created once per key and reused afterwards.
     */
    private val textFields = HashMap<String, TextField>()
    private var theme: Theme? = null
    private val modelListener = EventListener<Event> { update() }
    private val themeListener = EventListener<Event> { refresh() }

    init {
        name = "detail-inspector"
        setInteractive(true)
    }

    /**
     * The text field of a row by its key, such as "[pressure]".
     */
    fun findTextField(key: String): TextField = textFields.getOrPut(key) {
        // This needs the stage, so it only works while the inspector is on it.
        TextFieldFactory.create(requireStage().getTheme().getFonts().getDefaultFont()).apply { name = key }
    }

    fun getTemperatureFont(): TextFormat = requireStage().getTheme().getFonts().getTemperatureFont()

    fun getButtonColor(): Int = multColor

    override fun doStageAdded() {
        val theme = requireStage().getTheme()
        this.theme = theme
        // The theme is read before the rows attach, so they see its colour and alpha from the
        // start.
        readTheme(theme)
        for (element in elements) element.attach(this, this)
        model.onChange.add(modelListener)
        theme.getOnChange().add(themeListener)
        invalidate()
    }

    override fun doStageRemoved() {
        model.onChange.remove(modelListener)
        // The theme is kept so its listener is removed from the same theme it was added to.
        theme?.getOnChange()?.remove(themeListener)
        for (element in elements) element.detach()
    }

    private fun update() {
        for (element in elements) element.update()
        invalidate()
    }

    private fun refresh() {
        theme?.let { readTheme(it) }
        for (element in elements) element.refresh()
    }

    private fun readTheme(theme: Theme) {
        multColor = theme.getInt("color")
        alpha = theme.getFloat("alpha")
    }

    override fun doLayout() {
        // The gap is 4 dp. At scale 2, two visible rows 30 and 40 high sit at y 0 and 38. The
        // measured height is 86, including the gap after the last row.
        val gap = 4 * DeviceProfile.getDpScale()
        var y = 0f
        var width = 0f
        for (view in children) {
            // Hidden rows take no space.
            if (!view.isVisible()) continue
            view.setY(y)
            y += view.getHeight() + gap
            // The width is that of the widest visible row.
            width = maxOf(width, view.getWidth())
        }
        setMeasuredSize(width, y)
    }
}
