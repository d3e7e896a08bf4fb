// Stand-in for the ad network's SDK: a banner view. It loads a plain house ad through Advertising and
// shows it as text; a click on a loaded ad is reported to the listener.
package ads

import android.content.Context
import android.widget.TextView

class Banner(context: Context, val unitId: String) : TextView(context) {
    interface Listener {
        fun onLoaded()
        fun onFailed(code: Int)
        fun onClicked()
    }

    var listener: Listener? = null
    var size: BannerSize? = null
    var isLoading = false
        private set
    var isPaused = false
        private set
    private var isDestroyed = false
    private var requestSerial = 0

    init {
        setOnClickListener { if (text.isNotEmpty()) listener?.onClicked() }
    }

    fun load(request: AdRequest) {
        isLoading = true
        val id = ++requestSerial
        Advertising.serve(AdRequest(request.location, request.isNonPersonalized, unitId)) { error ->
            if (isDestroyed || id != requestSerial) return@serve
            isLoading = false
            if (error == null) {
                text = "Ad"
                listener?.onLoaded()
            } else {
                text = ""
                listener?.onFailed(error)
            }
        }
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun destroy() {
        isDestroyed = true
        isLoading = false
        listener = null
    }
}
