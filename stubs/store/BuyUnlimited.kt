// Stand-in for the app store's purchase screen: no store is reachable, so every purchase answers
// "not available" and nothing is bought.
package store

import android.app.Activity
import android.app.AlertDialog
import core.AppLog
import i18n.LocalizedStrings

object BuyUnlimited {
    /** The purchase screen; [source] tells where it was opened from, [requestCode] the caller's request. */
    fun show(activity: Activity, source: Int, requestCode: Int) {
        AppLog.log("BuyUnlimited.show(), source=$source, requestCode=$requestCode")
        unavailable(activity, "Unlimited")
    }

    /** The sale offer; [fromNotification] when opened from the sale notification. */
    fun showSale(activity: Activity, fromNotification: Boolean) {
        AppLog.log("BuyUnlimited.showSale(), fromNotification=$fromNotification")
        unavailable(activity, "Sale")
    }

    private fun unavailable(activity: Activity, title: String) {
        AlertDialog.Builder(activity)
            .setTitle(LocalizedStrings.get(title))
            .setMessage(LocalizedStrings.get("The store is not available"))
            .setPositiveButton(LocalizedStrings.get("OK"), null)
            .show()
    }
}
