package main

import app.creature.SeasonalLandscape
import core.AppLog
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.LocationModel
import yo.lib.mp.model.moment.MomentModel

/**
 * The app's model as the main controller holds it: the landscape shown and the weather at the selected location,
 * loaded once [start]ed and again for another location. The weather's thunder strikes in the landscape.
 */
class AppModel(locationModel: LocationModel) {
    val landscapeModel = LandscapeModel()
    private val momentModel = MomentModel(locationModel.getLocation())
    private val locationManagerListener = EventListener<Event> { reloadWeather() }
    /**
     * Set again on every weather change, so the landscape follows the weather's thunder flag.
     */
    private val thunderListener = EventListener<Event> { setThunder(momentModel.weather.thunder) }

    fun getMomentModel(): MomentModel = momentModel

    fun start() {
        YoModel.locationManager.onChange.add(locationManagerListener)
        // The listeners are added before the load, so the first weather's change is heard too.
        momentModel.onChange.add(thunderListener)
        reloadWeather()
    }

    fun reloadWeather() {
        AppLog.log("AppModel.reloadWeather()")
        momentModel.loadWeather()
    }

    fun dispose() {
        // The listeners come off first, so no reload or thunder follows the dispose.
        YoModel.locationManager.onChange.remove(locationManagerListener)
        momentModel.onChange.remove(thunderListener)
        // Turned off before the model goes, so no thunder is left in the landscape.
        setThunder(false)
        momentModel.dispose()
    }

    private fun setThunder(value: Boolean) {
        landscapeModel.stage.landscapeHolder.landscape.getContext().thunder.setThunder(value)
    }

    class LandscapeModel {
        val stage = Stage()
    }

    class Stage {
        val landscapeHolder = LandscapeHolder()
    }

    class LandscapeHolder {
        /**
         * The landscape on the stage: the village, whose assets are in landscape/village2.
         */
        val landscape: Landscape = SeasonalLandscape().apply { info = LandscapeInfo("village2") }
    }
}
