package yo.host.ui.alarm

import android.app.Activity
import android.content.Intent
import android.provider.AlarmClock
import browser.UrlLauncher

/**
 * The alarm list is the device's alarm clock screen.
 */
object AlarmListActivity {
    fun start(activity: Activity) {
        // ACTION_SHOW_ALARMS lets the device's clock app show its alarms.
        UrlLauncher.start(Intent(AlarmClock.ACTION_SHOW_ALARMS))
    }
}
