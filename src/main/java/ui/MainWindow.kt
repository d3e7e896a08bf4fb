package ui

import android.content.Context
import android.content.res.Configuration
import android.widget.FrameLayout
import app.landscape.WeatherStage
import core.MpContext
import device.Screen
import main.AppModel
import main.MainController
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiRenderTarget
import tutorial.TutorialInspectorTouchController
import yo.lib.mp.ad.BannerController
import yo.lib.mp.model.options.GeneralOptions

/**
 * The app's main window as the host drives it: started and stopped, resumed and paused, turned, and on or off
 * the screen. Its ads strip, [adsContainer], holds the banner that [getBannerController] runs; the host puts
 * it in its layout. Its UI on the stage, [createUi], is the header and the weather of its model, with the
 * inspector-touch tutorial until the user has done it.
 */
class MainWindow(val context: Context, private val mode: Int = MODE_MAIN) {
    val onAdClick = Signal<Any?>()
    val onStart = Signal<Any>()
    val onStop = Signal<Any>()

    /** The window comes on the screen: the device screen turns on, or the window resumes. */
    val onScreenOn = Signal<Any>()

    /** The window goes off the screen: the device screen turns off, or the window pauses. */
    val onScreenOff = Signal<Any>()
    val onOrientationChange = Signal<Any>()

    val adsContainer = FrameLayout(context)
    /**
     * Starts stopped, so the first start() dispatches onStart.
     */
    private var stopped = true
    /**
     * Starts paused, so the first resume() dispatches onScreenOn.
     */
    private var paused = true
    /**
     * Any orientation but landscape, undefined too, counts as portrait.
     */
    private var portrait = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    private var bannerController: BannerController? = null
    private var model: AppModel? = null
    var uiAtlas: PixiRenderTarget? = null
        private set
    private var view: View? = null

    /** The inspector-touch tutorial, when the window started one. */
    var tutorial: TutorialInspectorTouchController? = null
        private set

    /**
     * The device screen's signals are sent on as the window's own.
     */
    private val screenOnListener = EventListener<Any?> { onScreenOn.dispatch(this) }
    private val screenOffListener = EventListener<Any?> { onScreenOff.dispatch(this) }

    init {
        // Added at construction; dispose() removes them.
        Screen.screenOnSignal().add(screenOnListener)
        Screen.screenOffSignal().add(screenOffListener)
    }

    fun getBannerController(): BannerController =
        bannerController ?: WindowBannerController(MpContext(context), adsContainer).also { bannerController = it }

    fun getMode(): Int = mode

    /**
     * Throws IllegalStateException before createUi.
     */
    fun getModel(): AppModel = model ?: error("Required value was null.")

    fun getView(): View = view ?: error("Required value was null.")

    /**
     * Builds the window's UI on [stage], which has its UI atlas, for the model of [controller].
     */
    fun createUi(controller: MainController, stage: WeatherStage) {
        model = controller.appModel
        uiAtlas = stage.getUiAtlas()
        val root = UiRoot(controller, stage)
        stage.addChild(root)
        val overlayController = OverlayController()
        // Added after the root, so the overlay lies above it.
        stage.addChild(overlayController.getOverlay())
        view = View(root, stage, overlayController)
        if (!GeneralOptions.isTutorialInspectorComplete()) {
            // Started only while the inspector tutorial is not complete.
            tutorial = TutorialInspectorTouchController(this).apply { start() }
        }
    }

    /**
     * The window's UI on the stage.
     */
    class View(private val uiRoot: UiRoot, private val stage: WeatherStage, private val overlayController: OverlayController) {
        fun getUiRoot(): UiRoot = uiRoot

        fun getStage(): WeatherStage = stage

        fun getOverlayController(): OverlayController = overlayController
    }

    fun isStopped(): Boolean = stopped

    fun isPaused(): Boolean = paused

    fun isPortraitOrientation(): Boolean = portrait

    fun start() {
        if (!stopped) return
        stopped = false
        onStart.dispatch(this)
    }

    fun stop() {
        if (stopped) return
        stopped = true
        onStop.dispatch(this)
    }

    fun resume() {
        if (!paused) return
        paused = false
        // The same signal as the device screen turning on; listeners cannot tell which it was.
        onScreenOn.dispatch(this)
    }

    fun pause() {
        if (paused) return
        paused = true
        // The same signal as the device screen turning off.
        onScreenOff.dispatch(this)
    }

    fun setPortraitOrientation(value: Boolean) {
        if (portrait == value) return
        portrait = value
        // Dispatched only when the orientation really changes.
        onOrientationChange.dispatch(this)
    }

    fun dispose() {
        // Before createUi there is no view, and only the screen listeners are removed.
        view?.getUiRoot()?.dispose()
        Screen.screenOnSignal().remove(screenOnListener)
        Screen.screenOffSignal().remove(screenOffListener)
    }

    companion object {
        /**
         * The only mode given here, and the default.
         */
        const val MODE_MAIN = 0
    }
}
