/*
 * Runs a tutorial hint that points a finger image at the temperature indicator, shows a centered
 * description label and pulses the inspector folder's alpha until the user opens that folder.
 * start() fetches the indicator and folder, hooks moment changes and folder opening, and starts a
 * 16 ms timer before setup() builds the finger and label and subscribes to layout, resize,
 * indicator and overlay signals. Each signal leads either to updateVisibility, which shows or
 * hides the hint, or to updateFingerPosition, which moves the finger back onto the indicator.
 * Opening the folder runs complete, and finish then unhooks every listener, removes both views and
 * dispatches finished.
 */
package tutorial

import ui.MainWindow
import controls.TextLabel
import analytics.Analytics
import errors.ErrorReporter
import hud.TemperatureIndicator
import i18n.LocalizedStrings
import inspector.InspectorFolder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import time.Timer
import yo.lib.mp.model.options.GeneralOptions

class TutorialInspectorTouchController(private val win: MainWindow) {
    /**
     * Dispatched with null as the last step of finish, after all listeners and views are gone.
     */
    var finished = Signal<Event?>()
        private set

    private val momentListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateVisibility()
        }
    }

    private val layoutListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateFingerPosition()
        }
    }

    private val indicatorListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateFingerPosition()
        }
    }

    private val indicatorVisibilityListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            updateVisibility()
        }
    }

    private val completionListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            complete()
        }
    }

    private val stageListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateFingerPosition()
        }
    }

    private val overlayListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            updateVisibility()
        }
    }

    private val pulseTimerListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Pulses the folder alpha between 0.2 and 1 once per second
            val milliseconds = (Platform.currentTimeMillis() % 1000).toFloat()
            // Traced values: at 0 ms alpha is 0.5*1.6+0.2 = 1.0, at 250 ms it is 0.6, and at 500
            // ms it is 0.2, so the fade goes down and back up in a V shape.
            val alpha = abs(milliseconds / 1000 - 0.5f) * 0.8f * 2 + 0.2f
            inspectorFolder.alpha = alpha
        }
    }
    private lateinit var fingerImage: DisplayObjectContainer
    private lateinit var descriptionLabel: TextLabel
    private var scale: Float = 0f
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var indicator: TemperatureIndicator
    private lateinit var timer: Timer
    /**
     * Only lets start report a repeated call; it does not block one.
     */
    private var started: Boolean = false

    private fun complete() {
        Analytics.logEvent("tut_inspector_touch_done", null)
        // The completion flag is written through a posted action, so it is set on the main thread
        // and not inside the open signal.
        Platform.getMainThreadController().post(SetInspectorCompleteAction)
        finish()
    }

    private fun finish() {
        // The timer stops before alpha is reset to 1, so no later tick can overwrite the restored
        // value.
        timer.stop()
        timer.onTick.remove(pulseTimerListener)
        inspectorFolder.alpha = 1f
        val moment = win.getModel().getMomentModel().moment
        inspectorFolder.onOpen.remove(completionListener)
        moment.onChange.remove(momentListener)
        val view = win.getView()
        val uiRoot = view.getUiRoot()
        val stage = view.getStage()
        uiRoot.onAfterLayout.remove(layoutListener)
        indicator.onSizeChange.remove(indicatorListener)
        indicator.onStateChange.remove(indicatorVisibilityListener)
        stage.onResize.remove(stageListener)
        view.getOverlayController().getOverlay().onVisibilityChange.remove(overlayListener)

        // Each view is detached only if it still has a parent; the label is removed from whatever
        // parent it has now.
        if (fingerImage.parent != null) {
            stage.removeChild(fingerImage)
        }

        if (descriptionLabel.parent != null) {
            descriptionLabel.requireParent().removeChild(descriptionLabel)
        }

        finished.dispatch(null)
    }

    private fun updateFingerPosition() {
        // Hidden fingers are not positioned; updateVisibility calls this again right after it
        // shows the finger.
        if (!fingerImage.isVisible()) {
            return
        }

        if (indicator.parent == null) {
            return
        }

        val view = win.getView()
        val stage = view.getStage()
        val uiRoot = view.getUiRoot()
        val dip = stage.inputManager.getDpiScale()
        // Validates first so the size read below is current.
        indicator.validate()
        var x = indicator.getX()
        // In right-to-left layouts the finger anchors at the indicator's right edge and is rotated
        // -45 degrees instead of +45.
        if (LocalizedStrings.isRtl) {
            x = indicator.getX() + indicator.getWidth()
        }
        // The anchor sits 2 dip below the indicator's bottom edge, in the indicator parent's
        // coordinates, and is then mapped through global space into the finger parent's space.
        val point = Point(x, indicator.getY() + indicator.getHeight() + 2 * dip)
        indicator.requireParent().localToGlobal(point, point)
        fingerImage.requireParent().globalToLocal(point, point)
        fingerImage.setX(point.x)
        fingerImage.setY(point.y)
        fingerImage.rotation = if (LocalizedStrings.isRtl) -PI.toFloat() / 4 else PI.toFloat() / 4
        descriptionLabel.apply()

        val maxWidth = 300 * dip
        // Example: viewWidth 400 and dip 2 give min(380, 600) = 380 as the label's maximum width.
        descriptionLabel.textField.setMaxWidth(min(stage.viewWidth - 10 * dip, maxWidth))
        descriptionLabel.invalidate()
        descriptionLabel.apply()
        val centerX = stage.viewWidth / 2
        descriptionLabel.setX((centerX - descriptionLabel.getWidth() / 2).toInt().toFloat())
        // Example: header height 100 and dip 2 give 150 + 100 = 250, with each part truncated to
        // an integer.
        descriptionLabel.setY(((uiRoot.getHeader().getHeight() + 25 * dip).toInt() + (50 * dip).toInt()).toFloat())
    }

    /**
     * Needs indicator, inspectorFolder and timer, which start assigns before calling this.
     */
    private fun setup() {
        val view = win.getView()
        val uiRoot = view.getUiRoot()
        val stage = view.getStage()
        val inputManager = stage.inputManager
        val dip = inputManager.getDpiScale()

        scale = TutorialScale.get()
        val atlas = win.uiAtlas
        if (atlas == null) throw IllegalStateException("Required value was null.")
        fingerImage = atlas.createImage("finger").apply {
            // With pivot (72, 0), that point of the image lands on the anchor, and rotation turns
            // the image around it.
            pivotX = 72f
            pivotY = 0f
            scaleX = scale * dip
            scaleY = scale * dip
        }
        stage.addChild(fingerImage)

        descriptionLabel = TextLabel().apply {
            setPrimaryEffect("alpha")
            setSecondaryEffect("color")
            setEnabled(false)
            setFont(inputManager.getFonts().getDefaultFont())
            setTheme(uiRoot.getTheme())
        }
        uiRoot.addChild(descriptionLabel)

        val tap = LocalizedStrings.get("Tap the temperature to reveal weather information")
        descriptionLabel.setText(tap)

        stage.onResize.add(stageListener)
        updateFingerPosition()

        uiRoot.onAfterLayout.add(layoutListener)
        indicator.onSizeChange.add(indicatorListener)
        indicator.onStateChange.add(indicatorVisibilityListener)
        view.getOverlayController().getOverlay().onVisibilityChange.add(overlayListener)
        updateVisibility()
    }

    private fun updateVisibility() {
        val moment = win.getModel().getMomentModel().moment
        val view = win.getView()
        val uiRoot = view.getUiRoot()
        val overlay = view.getOverlayController().getOverlay()
        val sidePanel = uiRoot.getPanels().getInspectorFolder()
        // The hint shows only when the indicator is ready, the folder is closed, the moment is
        // live and no overlay is visible.
        val isVisible = indicator.isReady() && !sidePanel.isOpen() && moment.isLive() && !overlay.isVisible()

        // Only a change in visibility goes on, so repeated signals do not toggle the timer or
        // reset alpha again.
        if (fingerImage.isVisible() == isVisible) {
            return
        }

        fingerImage.setVisible(isVisible)
        descriptionLabel.setVisible(isVisible)

        updateFingerPosition()
        // The pulse runs only while the hint is visible; hiding it restores full alpha.
        timer.setRunning(isVisible)
        if (!isVisible) {
            inspectorFolder.alpha = 1f
        }
    }

    fun start() {
        // A second call is reported but still runs, adding every listener again.
        if (started) {
            ErrorReporter.report(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        }

        started = true
        Analytics.logEvent("tut_inspector_touch_start", null)
        val view = win.getView()
        val uiRoot = view.getUiRoot()
        indicator = uiRoot.getPanels().getTemperatureIndicator()
        val moment = win.getModel().getMomentModel().moment
        moment.onChange.add(momentListener)
        val sidePanel = uiRoot.getPanels().getInspectorFolder()
        inspectorFolder = sidePanel
        sidePanel.onOpen.add(completionListener)
        timer = Timer(16L)
        timer.onTick.add(pulseTimerListener)
        timer.start()
        // setup comes last because it and updateVisibility use the indicator, folder and timer
        // assigned above.
        setup()
    }

    private object SetInspectorCompleteAction : Function0<Unit> {
        override fun invoke() {
            GeneralOptions.setTutorialInspectorComplete(true)
        }
    }
}
