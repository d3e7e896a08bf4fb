package ui

import app.header.Header
import app.landscape.WeatherStage
import app.weather.detail.DetailInspector
import main.MainController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * The main window's UI on the stage: the header along the top, the weather detail rows below it. It is laid out
 * on the stage's size, then [onAfterLayout] is dispatched.
 */
class UiRoot(private val controller: MainController, private val weatherStage: WeatherStage) : LayoutContainer() {
    val onAfterLayout = Signal<Event>()
    private val header: Header
    val inspector = DetailInspector(controller.appModel.getMomentModel())
    private val resizeListener = EventListener<Any?> { invalidate() }

    init {
        name = "ui-root"
        header = Header(this)
        addChild(header)
        addChild(inspector)
        weatherStage.onResize.add(resizeListener)
    }

    fun getController(): MainController = controller

    fun getHeader(): Header = header

    fun getTheme(): Theme = controller.getThemeManager().getTheme()

    override fun doLayout() {
        val dp = weatherStage.inputManager.scale
        header.setSize(weatherStage.viewWidth.toFloat(), 64 * dp)
        inspector.setX(16 * dp)
        inspector.setY(header.getHeight() + 16 * dp)
        onAfterLayout.dispatch(Event("layout"))
    }

    override fun doDispose() {
        weatherStage.onResize.remove(resizeListener)
        super.doDispose()
    }
}
