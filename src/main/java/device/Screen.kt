/*
 * Reports whether the device is interactive and gives the screen's width-to-height ratio. It also
 * forwards the system's screen-on and screen-off broadcasts to two signals. The receiver is
 * registered only when one of the signals is first asked for, so nothing is dispatched before
 * that.
 */
package device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.core.content.ContextCompat
import core.AndroidApp
import rs.lib.mp.event.Signal

/**
 * The device screen: whether it is on, and signals when it turns on or off.
 */
object Screen {
    private val onSignal = Signal<Any?>()
    private val offSignal = Signal<Any?>()
    private var registeredContext: Context? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter holds only the on and off actions, so any action other than screen on is
            // treated as screen off.
            if (intent.action == Intent.ACTION_SCREEN_ON) onSignal.dispatch(null) else offSignal.dispatch(null)
        }
    }

    /**
     * The screen's width divided by its height.
     */
    fun getRatio(): Float {
        val metrics = AndroidApp.getContext().resources.displayMetrics
        // For a screen of 1080 by 2400 pixels, this is 0.45.
        return metrics.widthPixels.toFloat() / metrics.heightPixels
    }

    fun isScreenOn(): Boolean {
        val manager = AndroidApp.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        return manager.isInteractive
    }

    fun screenOnSignal(): Signal<Any?> {
        register()
        return onSignal
    }

    fun screenOffSignal(): Signal<Any?> {
        register()
        return offSignal
    }

    private fun register() {
        val context = AndroidApp.getContext()
        // The receiver is registered once per application context, and later calls return at once.
        if (registeredContext === context) return
        registeredContext = context
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
