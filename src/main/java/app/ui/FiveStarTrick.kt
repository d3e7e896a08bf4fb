package app.ui

import android.app.AlertDialog
import i18n.LocalizedStrings

/**
 * Asks whether the user likes the app before sending them to rate it.
 */
class FiveStarTrick(private val fragment: MainFragment) {
    fun start() {
        AlertDialog.Builder(fragment.requireActivity())
            .setMessage(LocalizedStrings.get("Do you like the app?"))
            .setPositiveButton(LocalizedStrings.get("Yes, rate it 5 stars")) { _, _ -> fragment.openRateApp() }
            .setNegativeButton(LocalizedStrings.get("Not now"), null)
            .show()
    }
}
