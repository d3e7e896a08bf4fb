// Stand-in for the ad network's SDK (entry point): it serves plain house ads on the main looper when the
// device has an active network and fails the request when it has none. It never serves a paid state.
package ads

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import core.AndroidApp
import core.MpContext

object Advertising {
    const val ERROR_NETWORK = 2

    var isInitialized = false
        private set

    /** Every request sent to the network, oldest first, as a server log would keep them. */
    val requests = mutableListOf<AdRequest>()

    fun initialize() {
        isInitialized = true
    }

    /** Drops the SDK session; the next request starts a new one. */
    fun reset() {
        isInitialized = false
    }

    /** An anchored adaptive banner: the given width in pixels, 50, 60 or 90 dp high by the width in dp. */
    fun computeBannerSize(context: MpContext, widthPx: Int): BannerSize {
        val density = context.context.resources.displayMetrics.density
        val widthDp = widthPx / density
        val heightDp = if (widthDp >= 728) 90 else if (widthDp >= 468) 60 else 50
        return BannerSize(widthPx, (heightDp * density).toInt())
    }

    /** Sends the request; the answer comes on the main looper: null on success, else an error code. */
    fun serve(request: AdRequest, callback: (Int?) -> Unit) {
        initialize()
        requests.add(request)
        val manager = AndroidApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = manager.activeNetworkInfo?.isConnected == true
        Handler(Looper.getMainLooper()).post { callback(if (online) null else ERROR_NETWORK) }
    }
}
