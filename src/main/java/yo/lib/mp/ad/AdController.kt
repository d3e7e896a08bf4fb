package yo.lib.mp.ad

import core.AppLog

/**
 * Hears of the user's moves that matter to ads.
 */
class AdController {
    fun onOverflowMenuOpen() {
        // Logs the menu opening; no ad state changes here.
        AppLog.log("AdController.onOverflowMenuOpen()")
    }

    companion object {
        val instance = AdController()
    }
}
