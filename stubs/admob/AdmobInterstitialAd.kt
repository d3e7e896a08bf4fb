// Stand-in for the ad network's mediation SDK: a full-screen ad loaded through Advertising and shown as
// a dialog over the activity.
package admob

import ads.AdRequest
import ads.Advertising
import ads.InterstitialListener
import android.app.Activity
import android.app.Dialog
import android.widget.TextView

class AdmobInterstitialAd(val unitId: String) {
    private var listener: InterstitialListener? = null
    private var loaded = false
    var isLoading = false
        private set

    fun setListener(value: InterstitialListener) {
        listener = value
    }

    fun isLoaded(): Boolean = loaded

    fun load(request: AdRequest) {
        isLoading = true
        Advertising.serve(AdRequest(request.location, request.isNonPersonalized, unitId)) { error ->
            isLoading = false
            loaded = error == null
            if (error == null) listener?.onLoaded() else listener?.onFailed(error)
        }
    }

    fun show(activity: Activity) {
        if (!loaded) return
        loaded = false
        val dialog = Dialog(activity)
        dialog.setContentView(TextView(activity).apply { text = "Ad" })
        dialog.setOnDismissListener { listener?.onClosed() }
        dialog.show()
        listener?.onShown()
    }
}
