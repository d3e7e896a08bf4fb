/*
 * Shows the temperature in a text field made on the first stage add, with the stage theme's
 * temperature font, and kept across later removals and adds. While on the stage it listens to the
 * model, and each change rewrites the text and colour, lays out again and reports any change of
 * readiness. Layout takes the text's size as its own.
 */
package hud

import inspector.InspectorFolder
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PointerEvent
import text.TextField
import text.TextFieldFactory
import ui.LayoutContainer
import yo.lib.mp.model.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The temperature of the model's weather, in large type. It is ready while there is weather to show
 * ([onStateChange]), and [onSizeChange] tells of a new size. A tap opens the inspector folder, or closes it.
 */
class TemperatureIndicator(private val model: MomentModel, private val folder: InspectorFolder) : LayoutContainer() {
    val onSizeChange = Signal<Event>()
    val onStateChange = Signal<Any>()
    private var text: TextField? = null
    /**
     * Starts false, so the first update that finds weather dispatches onStateChange, and one that
     * finds none dispatches nothing.
     */
    private var ready = false
    private val modelListener = EventListener<Event> { update() }

    init {
        name = "temperature-indicator"
        setInteractive(true)
    }

    fun isReady(): Boolean = ready

    override fun doStageAdded() {
        if (text == null) {
            val field = TextFieldFactory.create(requireStage().getTheme().getFonts().getTemperatureFont())
            text = field
            addChild(field)
        }
        model.onChange.add(modelListener)
        // Brings the text up to date at once instead of waiting for the next model change.
        update()
    }

    override fun doStageRemoved() {
        model.onChange.remove(modelListener)
    }

    private fun update() {
        // Text is null until the first stage add, so earlier calls do nothing.
        val field = text ?: return
        field.setText(WeatherUtil.formatTemperature(model.weather, false, false))
        field.setMultColor(requireStage().getTheme().getInt("color"))
        invalidate()
        validate()
        // Dispatches only on a flip, such as false to true once weather arrives.
        if (ready == model.weather.have) return
        ready = model.weather.have
        onStateChange.dispatch(this)
    }

    override fun doLayout() {
        val field = text ?: return
        // An unchanged size returns early, so onSizeChange fires only when the text's size really
        // changes.
        if (field.getWidth() == getWidth() && field.getHeight() == getHeight()) return
        setMeasuredSize(field.getWidth(), field.getHeight())
        onSizeChange.dispatch(Event("resize"))
    }

    override fun wantHitTest(): Boolean = true

    /**
     * Local coordinates; the right and bottom edges are outside.
     */
    override fun hitTest(x: Float, y: Float): Boolean = x >= 0 && x < getWidth() && y >= 0 && y < getHeight()

    override fun doMotion(e: PointerEvent) {
        if (!e.isTap() || !isHit) return
        if (folder.isOpen()) folder.close() else folder.open()
    }
}
