package main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import app.landscape.AtlasTextureTask
import app.landscape.WeatherStage
import app.ui.MainFragment
import browser.UrlLauncher
import core.AppLog
import core.Platform
import device.DeviceProfile
import guide.AndroidGuideController
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.thread.ThreadController
import ui.ThemeManager
import ui.surface.AppSurfaceView
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationModel

/**
 * The main screen's controller: the model, the selected location, the GL surface and the screens
 * opened from the menus. Once the surface has made the stage and the UI atlas is loaded, the main
 * window's UI is built on the stage.
 */
class MainController(private val fragment: MainFragment) {
    private val locationModel = LocationModel()
    val appModel = AppModel(locationModel)
    private val themeManager = ThemeManager(DeviceProfile.getDpScale())
    private val commands = Commands()
    private val guideController = AndroidGuideController(fragment.requireActivity())
    val glSurface = AppSurfaceView(this)
    val radarController = RadarController()
    val storeShotsController = StoreShotsController()
    val videoCaptureController = VideoCaptureController()
    var controllerState = STATE_RUNNING
        private set
    /**
     * The landscape is disposed only if init ran on it.
     */
    private var landscapeStarted = false
    /**
     * True once the landscape view is on the stage; until then setPaused leaves the landscape
     * alone.
     */
    private var landscapeLoaded = false

    /** The activity is paused until it resumes. */
    private var paused = true

    init {
        // The location asked for by the launch intent, else home.
        val input = (fragment.activity as? MainActivity)?.input
        // The location is selected before the model starts, so the first weather load is for it.
        input?.locationId?.let { YoModel.locationManager.select(it) }
        appModel.start()
        // The stage's landscape textures and the UI atlas load once the surface has made the stage.
        glSurface.renderer.onStageReady.add { stage ->
            (stage as WeatherStage).landscape.tasks.start()
            // The theme is set before the UI is built, since createUi builds on this stage.
            stage.setTheme(themeManager.getTheme())
            val atlasTask = AtlasTextureTask(glSurface.renderer)
            atlasTask.onFinishSignal.add {
                val atlas = atlasTask.atlas
                // The UI finds its stage as the thread's current one, which a newer surface may have taken.
                if (atlas != null && PixiStage.stagesById[Platform.uniqueId()] === stage) {
                    // The UI atlas goes on the stage before the UI that uses it is built.
                    stage.setUiAtlas(atlas)
                    (fragment.requireActivity() as MainActivity).mainWindow.createUi(this, stage)
                }
            }
            atlasTask.start()
            // The landscape loads alongside the atlas; either may finish first.
            startLandscape(stage)
        }
        // Once the model has loaded, the next random landscape downloads in the background.
        YoModel.loadTask.runWhenFinished { if (it.isSuccess()) YoModel.landscapeManager.randomController.scheduleNextDownload(0) }
        // Added before start, so the callback runs even if the load finishes at once.
        YoModel.loadTask.start()
    }

    fun surfaceContext(): Context = fragment.requireActivity()

    fun getOwnerActivity(): Activity = fragment.requireActivity()

    fun getLocationModel(): LocationModel = locationModel

    fun getGuideController(): AndroidGuideController = guideController

    fun getThreadController(): ThreadController = Platform.getMainThreadController()

    fun getThemeManager(): ThemeManager = themeManager

    /**
     * [LAYOUT_TV] on a TV, where the header shows a search icon; else [LAYOUT_TOUCH].
     */
    fun getLayoutMode(): Int = if (DeviceProfile.isTv()) LAYOUT_TV else LAYOUT_TOUCH

    fun getCommands(): Commands = commands

    /**
     * The landscape of the model goes on the stage, under the window's UI, once its parts have loaded, and plays.
     */
    private fun startLandscape(stage: WeatherStage) {
        val landscape = appModel.landscapeModel.stage.landscapeHolder.landscape
        landscape.init(glSurface.renderer)
        landscapeStarted = true
        val preload = landscape.createPreloadTask()
        preload.onFinishSignal.add {
            // The surface may have gone during the load; the view then is not added.
            if (stage.isDisposed()) return@add
            // Index 0 puts the landscape below the UI, whichever finished loading first.
            stage.addChildAt(landscape.getView(), 0)
            landscapeLoaded = true
            // The pause state may have changed during the load; the current one is applied.
            landscape.setPlay(!paused)
            AppLog.log("Landscape loaded: " + landscape.getInfo().id)
        }
        preload.start()
    }

    /**
     * The activity resumes or pauses: the GL surface and the landscape, once loaded, play or stop with it.
     */
    fun setPaused(value: Boolean) {
        paused = value
        // The surface follows every call; the landscape only once it is loaded.
        if (value) glSurface.onPause() else glSurface.onResume()
        if (landscapeLoaded) appModel.landscapeModel.stage.landscapeHolder.landscape.setPlay(!value)
    }

    fun dispose() {
        // Only a landscape that init ran on is disposed.
        if (landscapeStarted) appModel.landscapeModel.stage.landscapeHolder.landscape.dispose()
        appModel.dispose()
        // The location model goes last, after the app model built on it.
        locationModel.dispose()
    }

    /** The address of the app's site, on the server root domain. */
    val site: String
        get() = "http://" + YoModel.getRootDomain()

    fun openSurprise(id: String) {
        UrlLauncher.openUrl("$site/surprise/$id")
    }

    fun openFootball() {
        UrlLauncher.openUrl("$site/football")
    }

    inner class RadarController {
        /** A radar map needs a resolved location. */
        fun isAvailable(): Boolean = locationModel.getLocation().mainResolvedId != null

        fun openRadar() {
            // Call only when isAvailable is true, so the id is set.
            UrlLauncher.openUrl("$site/radar?location_id=" + Uri.encode(locationModel.getLocation().mainResolvedId))
        }
    }

    /** The app's store page, with its screenshots. */
    inner class StoreShotsController {
        fun open() {
            fragment.openRateApp()
        }
    }

    /** What the UI on the stage asks the main screen to do. */
    inner class Commands {
        fun getOpenLocationSearch(): () -> Unit = { fragment.openLocationSearch() }
    }

    inner class VideoCaptureController {
        fun start() {
            // Hands the platform's video capture intent to the launcher.
            UrlLauncher.start(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
        }
    }

    companion object {
        const val STATE_RUNNING = 1
        const val LAYOUT_TOUCH = 0
        const val LAYOUT_TV = 1
    }
}
