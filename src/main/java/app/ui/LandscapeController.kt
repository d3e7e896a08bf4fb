package app.ui

import android.os.Bundle
import browser.UrlLauncher
import yo.lib.mp.model.YoModel

/**
 * The getter reads the root domain on every use, so a changed domain applies to the next URL.
 */
private val landscapeSite: String
    get() = "http://landscape." + YoModel.getRootDomain()

/**
 * Opens the landscape screens, which are pages of the landscape server.
 */
class LandscapeController {
    fun openOrganizer() {
        UrlLauncher.openUrl("$landscapeSite/")
    }

    fun openLandscape(id: String, extras: Bundle?) {
        UrlLauncher.openUrl("$landscapeSite/l/$id", extras)
    }

    fun openLandscapeUrl(url: String) {
        // The URL is opened as given, without the landscape site in front.
        UrlLauncher.openUrl(url)
    }
}

class Navigator {
    /** The landscape list; [args] go with the intent as extras. */
    fun openLandscapes(args: Bundle) {
        UrlLauncher.openUrl("$landscapeSite/", args)
    }
}
