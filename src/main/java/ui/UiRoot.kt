/*
 * Builds the main window's UI on the stage from a header and a panels container and keeps them
 * placed. UiRoot adds a listener to the weather stage's resize signal that only invalidates it, so
 * the header and panels are placed on its next validate. Panels stacks the inspector folder under
 * the temperature indicator and lays itself out again whenever the indicator's size changes.
 * doDispose removes the resize listener from the stage.
 */
package ui

import app.header.Header
import app.landscape.WeatherStage
import app.weather.detail.DetailInspector
import device.DeviceProfile
import hud.TemperatureIndicator
import inspector.InspectorFolder
import main.MainController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.moment.MomentModel

/**
 * The main window's UI on the stage: the header along the top, the panels below it. It is laid out on the
 * stage's size, then [onAfterLayout] is dispatched.
 */
class UiRoot(private val controller: MainController, private val weatherStage: WeatherStage) : LayoutContainer() {
    val onAfterLayout = Signal<Event>()
    private val header: Header
    private val panels = Panels(controller.appModel.getMomentModel())
    /**
     * Kept in a field so that doDispose can remove the same listener instance.
     */
    private val resizeListener = EventListener<Any?> { invalidate() }

    init {
        name = "ui-root"
        header = Header(this)
        addChild(header)
        addChild(panels)
        // A resize only marks the root invalid, and the layout runs on the next update or
        // validate.
        weatherStage.onResize.add(resizeListener)
    }

    fun getController(): MainController = controller

    fun getHeader(): Header = header

    fun getPanels(): Panels = panels

    fun getTheme(): Theme = controller.getThemeManager().getTheme()

    override fun doLayout() {
        // The input manager's scale is taken as pixels per dp: with 2, the header is set to 128 px
        // tall and the panels start 32 px from the left edge.
        val dp = weatherStage.inputManager.scale
        header.setSize(weatherStage.viewWidth.toFloat(), 64 * dp)
        panels.setX(16 * dp)
        panels.setY(header.getHeight() + 8 * dp)
        // Dispatched after the children are placed, so listeners read their new positions.
        onAfterLayout.dispatch(Event("layout"))
    }

    override fun doDispose() {
        weatherStage.onResize.remove(resizeListener)
        super.doDispose()
    }
}

/**
 * The temperature indicator, with the inspector folder of the weather detail rows under it.
 */
class Panels(model: MomentModel) : LayoutContainer() {
    private val inspectorFolder = InspectorFolder(DetailInspector(model))
    private val temperatureIndicator = TemperatureIndicator(model, inspectorFolder)

    init {
        name = "panels"
        addChild(temperatureIndicator)
        addChild(inspectorFolder)
        // The indicator's height decides where the folder goes, so a change in the indicator's
        // size lays the panels out again.
        temperatureIndicator.onSizeChange.add { invalidate() }
    }

    fun getTemperatureIndicator(): TemperatureIndicator = temperatureIndicator

    fun getInspectorFolder(): InspectorFolder = inspectorFolder

    override fun doLayout() {
        // Only the folder's y is set: it sits 8 dp below the indicator, with dp taken from
        // DeviceProfile rather than from the stage.
        inspectorFolder.setY(temperatureIndicator.getHeight() + 8 * DeviceProfile.getDpScale())
    }
}
