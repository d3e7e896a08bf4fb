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
import core.Platform
import guide.AndroidGuideController
import rs.lib.mp.thread.ThreadController
import ui.surface.AppSurfaceView
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationModel

/**
 * The main screen's controller: the model, the selected location, the GL surface and the screens
 * opened from the menus.
 */
class MainController(private val fragment: MainFragment) {
    val appModel = AppModel()
    private val locationModel = LocationModel()
    private val guideController = AndroidGuideController(fragment.requireActivity())
    val glSurface = AppSurfaceView(this)
    val radarController = RadarController()
    val storeShotsController = StoreShotsController()
    val videoCaptureController = VideoCaptureController()
    var controllerState = STATE_RUNNING
        private set

    init {
        // The location asked for by the launch intent, else home.
        val input = (fragment.activity as? MainActivity)?.input
        input?.locationId?.let { YoModel.locationManager.select(it) }
        // The stage's landscape textures and the UI atlas load once the surface has made the stage.
        glSurface.renderer.onStageReady.add { stage ->
            (stage as WeatherStage).landscape.tasks.start()
            AtlasTextureTask(glSurface.renderer).start()
        }
        // Once the model has loaded, the next random landscape downloads in the background.
        YoModel.loadTask.runWhenFinished { if (it.isSuccess()) YoModel.landscapeManager.randomController.scheduleNextDownload(0) }
        YoModel.loadTask.start()
    }

    fun surfaceContext(): Context = fragment.requireActivity()

    fun getOwnerActivity(): Activity = fragment.requireActivity()

    fun getLocationModel(): LocationModel = locationModel

    fun getGuideController(): AndroidGuideController = guideController

    fun getThreadController(): ThreadController = Platform.getMainThreadController()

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
            UrlLauncher.openUrl("$site/radar?location_id=" + Uri.encode(locationModel.getLocation().mainResolvedId))
        }
    }

    /** The app's store page, with its screenshots. */
    inner class StoreShotsController {
        fun open() {
            fragment.openRateApp()
        }
    }

    inner class VideoCaptureController {
        fun start() {
            UrlLauncher.start(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
        }
    }

    companion object {
        const val STATE_RUNNING = 1
    }
}
