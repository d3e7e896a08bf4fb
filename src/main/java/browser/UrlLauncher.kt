package browser

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import core.AndroidApp
import core.AppLog
import i18n.LocalizedStrings

/**
 * Opens a URL in the app that handles it (a browser for web links).
 */
object UrlLauncher {
    fun openUrl(url: String, extras: Bundle? = null) {
        AppLog.log("UrlLauncher.openUrl(), url=$url")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (extras != null) {
            // The extras travel with the view intent to the app that opens the URL.
            intent.putExtras(extras)
        }
        start(intent)
    }

    /** Starts [intent]; when nothing handles it, says so in a toast. */
    fun start(intent: Intent) {
        val context = AndroidApp.getContext()
        // The application context is not an activity, and Android needs NEW_TASK to start an
        // activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Only a missing handler is caught. Other failures propagate to the caller.
            Toast.makeText(context, LocalizedStrings.get("Error"), Toast.LENGTH_SHORT).show()
        }
    }
}
