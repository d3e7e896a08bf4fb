/*
 * Connects a MainWindow to the BannerController it supplies. attach copies the window's current
 * orientation, stopped state, mode and visibility into the controller, starts it, and then
 * subscribes listeners so later window start/stop, screen on/off and orientation changes keep
 * reaching the controller. Clicks reported by the controller are re-dispatched on the window's
 * onAdClick signal. detach removes those subscriptions and disposes the controller, but only if
 * attach ran first.
 */
package yo.lib.mp.ad

import rs.lib.mp.event.EventListener
import ui.MainWindow

/**
 * Binds the banner controller to a window
 */
class AdWindowBinder(win: MainWindow)  {
    private val controller: BannerController
    private var visible = true
    val window: MainWindow
    private var disposed = false
    private var attached = false

    /**
     * Forwards each controller ad click to the window as an onAdClick dispatch with a null
     * payload.
     */
    private val adClickListener = object: EventListener<Any> {
        override fun onEvent(event: Any) {
            window.onAdClick.dispatch(null)
        }
    }
    private val windowStopListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            controller.isWindowStopped = true
        }
    }
    private val windowStartListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            controller.isWindowStopped = false
        }
    }

    /**
     * Screen on and off both just re-read window.isPaused(); the controller combines that flag
     * with its own screen-state check.
     */
    private val screenOnListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            updatePaused()
        }
    }

    private val screenOffListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            updatePaused()
        }
    }

    private val orientationListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            controller.isPortraitOrientation = window.isPortraitOrientation()
        }
    }


    init {
        this.controller = win.getBannerController()
        this.window = win
    }

    /**
     * Sets disposed even when never attached; attached guards the teardown, so a second detach or
     * a detach before attach does nothing else.
     */
    fun detach() {
        disposed = true
        if (!attached) return

        attached = false
        controller.onAdClicked.remove(adClickListener)
        controller.dispose()
        window.onStart.remove(windowStartListener)
        window.onStop.remove(windowStopListener)
        window.onScreenOn.remove(screenOnListener)
        window.onScreenOff.remove(screenOffListener)
        window.onOrientationChange.remove(orientationListener)

        disposed = true
    }

    fun attach() {
        attached = true
        // These values are seeded before start(); while the controller is not running, its
        // isWindowStopped setter only stores the value, and start() then computes the pause state
        // from it.
        controller.isPortraitOrientation = window.isPortraitOrientation()

        controller.onAdClicked.add(adClickListener)
        controller.isWindowStopped = window.isStopped()
        // canOpenWindow is false only when the window mode is 2.
        controller.canOpenWindow = window.getMode() != 2
        // The flag stored by setVisible reaches the controller only here, so a change made after
        // attach takes effect at the next attach.
        controller.isVisible = visible

        controller.start()

        window.onStart.add(windowStartListener)
        window.onStop.add(windowStopListener)
        window.onScreenOn.add(screenOnListener)
        window.onScreenOff.add(screenOffListener)
        window.onOrientationChange.add(orientationListener)
        // Runs after start(); the controller's isWindowPaused setter acts even while not running,
        // so this ordering lets start() settle the rest of the state first.
        updatePaused()
    }

    fun setVisible(value: Boolean) {
        visible = value
    }

    private fun updatePaused() {
        controller.isWindowPaused = window.isPaused()
    }
}
