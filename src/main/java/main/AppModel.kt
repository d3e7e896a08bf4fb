package main

import core.AppLog
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The app's model as the main controller holds it: the landscape shown and the weather.
 */
class AppModel {
    val landscapeModel = LandscapeModel()

    fun reloadWeather() {
        AppLog.log("AppModel.reloadWeather()")
    }

    class LandscapeModel {
        val stage = Stage()
    }

    class Stage {
        val landscapeHolder = LandscapeHolder()
    }

    class LandscapeHolder {
        val landscape = Landscape()
    }

    /** The landscape on the stage; [info] is null until one is loaded. */
    class Landscape {
        var info: LandscapeInfo? = null
    }
}
