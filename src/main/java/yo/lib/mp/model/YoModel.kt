package yo.lib.mp.model

import android.content.Intent
import android.provider.AlarmClock
import core.AndroidApp
import rs.lib.mp.task.Task
import store.BillingController
import yo.lib.mp.model.appdata.AppdataRepo
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.config.RemoteConfig
import yo.lib.mp.model.license.LicenseManager
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralOptions

/**
 * The app's model: licence, billing, remote config, locations and landscapes.
 */
object YoModel {
    const val DEFAULT_ROOT_DOMAIN = "primary.example"

    val remoteConfig = RemoteConfig()
    val licenseManager = LicenseManager()
    val billingModel = BillingModel()
    val locationManager = LocationManager()
    val landscapeManager = LandscapeManager()

    /**
     * Loads what the model keeps on the disk: the random landscape controller's state. The main controller starts
     * it; a task that needs the model waits for it.
     */
    val loadTask: Task = object : Task() {
        // Runs on the calling thread and is done as soon as the state is read.
        override fun doStart() {
            landscapeManager.randomController.load()
            done()
        }
    }

    val appdataRepo = AppdataRepo()

    /** Ads are offered unless remote config turns them off. */
    fun isAdsAvailable(): Boolean = remoteConfig.getBoolean("ads_available")

    /** The server root domain: the one the user picked, else the default. */
    fun getRootDomain(): String = GeneralOptions.userRootDomain ?: DEFAULT_ROOT_DOMAIN

    /**
     * One controller for the model's whole life, so requireBillingController never gives null.
     */
    private val billingController = BillingController()

    fun requireBillingController(): BillingController = billingController

    /** The device has an alarm clock app that lists its alarms. */
    fun isAlarmClockSupported(): Boolean {
        val context = AndroidApp.getContext()
        // resolveActivity gives null when no activity handles the intent to show alarms.
        return Intent(AlarmClock.ACTION_SHOW_ALARMS).resolveActivity(context.packageManager) != null
    }
}
