/*
 * An abstract controller that decides when a platform banner is loaded, reloaded, paused or
 * deleted. Subclasses perform the platform work through the do* hooks and report outcomes through
 * adLoaded and adFailedToLoad. start registers screen signals and then computes the container
 * height, banner, stub and pause state. The pause state comes from the window being paused, the
 * window being stopped or the screen being off. While resumed, the controller listens to license,
 * remote config and location changes, and a pause removes those listeners and shows the stub.
 * Failed loads are retried through a Repeater, and dispose stops everything.
 */
package yo.lib.mp.ad

import ads.Advertising
import ads.Banner
import ads.BannerSize
import core.AppLog
import core.DebugFlags
import core.MpContext
import core.Platform
import core.Repeater
import device.Screen
import errors.ErrorReporter
import i18n.LocalizedStrings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel

abstract class BannerController(private val mpContext: MpContext) {
    private var bannerSize: BannerSize? = null
    /**
     * isLoading and isLoaded describe the current banner request; deleteBanner clears both
     * together.
     */
    protected var isLoading = false
    protected var isLoaded = false
    protected var isLastRequestFailed = false
    /**
     * Set when the orientation changes while paused, or when the location changes during a load;
     * the next updateBanner consumes it and reloads.
     */
    protected var isReloadPending = false
    protected var isDisposing = false

    private var isOrientationChanging = false
    private val loadRepeater: Repeater
    private var isStubVisible = false
    protected var isRunning = false
    /**
     * Starts true, so the first updatePause that finds the window active and the screen on
     * triggers resume().
     */
    var isPaused = true

    /**
     * While paused, an orientation change is only remembered as a pending reload. Otherwise
     * isOrientationChanging is raised around the updates so that updateBanner reloads instead of
     * keeping the current banner.
     */
    var isPortraitOrientation = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            if (isPaused) {
                this.isReloadPending = true
                return
            }
            this.isOrientationChanging = true
            updateAdsContainerHeight()
            updateBanner()
            updateStub()
            this.isOrientationChanging = false
        }

    /**
     * Unlike the other setters, this one does not check isRunning, so the assignment in dispose()
     * can still trigger pause().
     */
    var isWindowPaused = false
        set(value) {
            if (field == value) return
            field = value
            updatePause()
        }

    var isWindowStopped = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updatePause()
        }

    var canOpenWindow = true

    val onAdClicked = Signal<Any>()

    val advertising: Advertising
        get() = currentAdvertising()

    /**
     * The repeater's callback starts a load only when none is in progress, so a retry never
     * overlaps a running request.
     */
    init {
        advertising.initialize()
        advertising.reset()
        loadRepeater = Repeater(
            {
                if (!isLoading) {
                    loadBanner()
                }
            }
        )
        loadRepeater.setDelays(intArrayOf(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200))
    }

    protected fun getBannerSize(): BannerSize? {
        return bannerSize
    }

    protected fun setBannerSize(value: BannerSize) {
        bannerSize = value
    }

    private val onLicenseChange = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            updateBanner()
        }
    }

    class RemoteConfigChangeListener : EventListener<Any> {
        override fun onEvent(event: Any) {
        }
    }

    private val onRemoteConfigChange = RemoteConfigChangeListener()

    /**
     * Reacts only while a load is in progress: it marks a reload as pending, and updateBanner then
     * reloads.
     */
    private val onLocationManagerChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (!isLoading) return
            isReloadPending = true
            updateBanner()
        }
    }

    private fun deleteBanner() {
        isLoading = false
        isLoaded = false
        doDeleteBanner()
    }

    /**
     * Shows the stub and unsubscribes from model changes; resume() re-adds the same listeners.
     */
    private fun pause() {
        AppLog.debug(DebugFlags.trace, "BannerController.pause()")
        doPause()
        doGetBanner()
        setStubVisible(true)
        val model = YoModel
        model.licenseManager.onChange.remove(onLicenseChange)
        YoModel.remoteConfig.onChange.remove(onRemoteConfigChange)
        model.locationManager.onChange.remove(onLocationManagerChange)
    }

    private fun reloadBanner() {
        doGetBanner()
        loadBanner()
    }

    private fun resume() {
        AppLog.debug(DebugFlags.trace, "BannerController.resume()")
        val model = YoModel
        model.locationManager.onChange.add(onLocationManagerChange)
        model.licenseManager.onChange.add(onLicenseChange)
        YoModel.remoteConfig.onChange.add(onRemoteConfigChange)
        doGetBanner()
        // The stub stays visible only while no banner has loaded.
        setStubVisible(!isLoaded)
        doResume()
        updateBanner()
    }

    protected abstract fun doDeleteBanner()

    private fun setStubVisible(value: Boolean) {
        if (this.isStubVisible == value) {
            return
        }
        this.isStubVisible = value
        doStubVisibleChange(this.isStubVisible)
    }

    protected abstract fun doPause()
    protected abstract fun doGetBanner(): Banner?
    protected abstract fun doResume()

    private fun updateAdsContainerHeight() {
        if (!getAreAdsEnabled()) {
            return
        }
        // Uses !!, so a null size from computeBannerSize throws a NullPointerException when ads
        // are enabled.
        val size = getAdaptiveBannerSize()!!
        setBannerSize(size)
        doUpdateAdsContainerHeight(size.height)
    }

    protected abstract fun doUpdateStub(title: String, subTitle: String)

    private fun updatePause() {
        // Example: the window is not paused, not stopped and the screen is on, so the value is
        // false and a previously paused controller resumes.
        val value = isWindowPaused || isWindowStopped || !Screen.isScreenOn()
        if (isPaused == value) return
        isPaused = value
        if (isPaused) {
            pause()
        } else {
            resume()
        }
    }

    private fun updateStub() {
        var title = LocalizedStrings.get("Remove ads")
        var subTitle = ""
        val discountPercent = YoModel.remoteConfig.discountPercent
        val model = YoModel
        if (model.licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
            subTitle = LocalizedStrings.format("Sale! {0}% off", discountPercent.toString())
            title = LocalizedStrings.get("Get Full Version")
        }
        // This check runs after the sale branch. With both conditions true, the title becomes
        // "Advertising" and the sale subtitle is kept.
        if (model.licenseManager.canUnlockForPeople) {
            title = LocalizedStrings.get("Advertising")
        }
        doUpdateStub(title, subTitle)
    }

    protected abstract fun doUpdateAdsContainerHeight(height: Int)

    protected abstract fun doStubVisibleChange(visible: Boolean)

    var isVisible = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updateBanner()
        }

    protected abstract fun doLoadBanner()

    protected abstract fun doGetWindowWidth(): Int

    protected fun getAdaptiveBannerSize() : BannerSize? {
        // A width of 0 is reported but not rejected; the size is still computed.
        if (doGetWindowWidth() == 0) {
            ErrorReporter.report(IllegalStateException("windowWidth is 0"))
        }
        return advertising.computeBannerSize(mpContext, doGetWindowWidth())
    }

    protected fun adFailedToLoad() {
        // Callbacks that arrive after dispose() began are ignored.
        if (isDisposing) return
        isLoaded = false
        isLoading = false
        setStubVisible(true)

        isLastRequestFailed = true
        doGetBanner()
        // mediator is always null, so a failure schedules the next retry.
        val mediator: String? = null
        if (mediator == "admob") {
            advertising.reset()
            loadBanner()
        }

        if (mediator != "admob") {
            loadRepeater.scheduleNext()
        } else {
            loadRepeater.reset()
        }
    }

    /**
     * Clears the loading flag, resets the retry repeater and hides the stub; like failures, it is
     * ignored while disposing.
     */
    protected fun adLoaded() {
        if (isDisposing) return
        isLoaded = true
        isLoading = false
        loadRepeater.reset()
        if (isPaused) {
            doGetBanner()
        }
        setStubVisible(false)
    }

    fun dispose() {
        // isDisposing is set before the running check, so later load callbacks are dropped even if
        // start() never ran.
        isDisposing = true
        if (!isRunning) return
        isRunning = false
        val screenEvents = Screen
        screenEvents.screenOnSignal().remove(::onScreenOn)
        screenEvents.screenOffSignal().remove(::onScreenOff)
        // An in-flight request is deleted outright; otherwise only doGetBanner is called.
        if (!isLoading) {
            doGetBanner()
        } else {
            deleteBanner()
        }
        isWindowPaused = true
    }

    protected fun getAreAdsEnabled(): Boolean {
        val model = YoModel
        // Ads are enabled only for a free license with ads available, no no-ads purchase and no
        // trial.
        return model.licenseManager.isFree() && YoModel.isAdsAvailable() && !model.licenseManager.isNoAdsPurchased() && !model.licenseManager.isTrial()
    }

    fun start() {
        // isRunning is set first so that the setters and updateBanner act during the calls below;
        // updatePause runs last and may resume the controller.
        isRunning = true
        val screenEvents = Screen
        screenEvents.screenOnSignal().add(::onScreenOn)
        screenEvents.screenOffSignal().add(::onScreenOff)
        updateAdsContainerHeight()
        updateBanner()
        updateStub()
        updatePause()
    }

    fun updateBanner() {
        Platform.getThreadController().assertThread()
        // The hook runs before the enabled check, so subclasses see every update. When ads are
        // disabled, an existing or loading banner is deleted.
        doUpdateBanner()
        if (!getAreAdsEnabled()) {
            if (isLoading || isLoaded) {
                deleteBanner()
            }
            return
        }

        // A pending reload or an orientation change forces a reload even if a banner is already
        // loaded; otherwise a load starts only when neither loading nor loaded.
        val isReloadNeeded = isReloadPending || isOrientationChanging
        if (isReloadNeeded) {
            isReloadPending = false
            reloadBanner()
            return
        }
        if (!(isLoading || isLoaded)) {
            loadBanner()
        }
    }

    private fun loadBanner() {
        doLoadBanner()
    }

    private fun onScreenOn(event: Any?) {
        updatePause()
    }

    private fun onScreenOff(event: Any?) {
        updatePause()
    }

    protected abstract fun doUpdateBanner()

    companion object {
        const val BANNER_ID = 1
        const val TRACE = false
    }
}
