/*
 * Wraps an Admob interstitial ad that is created lazily from the id, with the listener installed
 * on first use. load marks the wrapper active, builds a request, adds the selected location's
 * coordinates when the remote config flag "ad_set_location" is true, marks the request
 * non-personalized when options say so, and starts loading. isLoaded and isLoading report false
 * until load has been called. show requires a prior load call and only logs if the ad has not
 * finished loading.
 */
package yo.lib.mp.ad

import admob.AdmobInterstitialAd
import admob.AdmobOptions
import ads.BaseInterstitial
import ads.InterstitialListener
import android.app.Activity
import android.location.Location
import core.AppLog
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class AdmobInterstitial(private val id: String, private val options: AdmobOptions?) : BaseInterstitial() {
    private var loadEvents = Signal<Any>()
    var events = Signal<Any>()
        private set
    /**
     * Created on first access, which happens in load, show, or the isLoaded/isLoading getters once
     * active is true.
     */
    private val interstitial: AdmobInterstitialAd by lazy {
        getAdmob().createInterstitial(id)
            .also { it.setListener(listener) }
    }
    private var isDisposed = false
    private var active = false

    private val listener: InterstitialListener = object : InterstitialListener {

    }

    val isLoaded: Boolean
        get() = active && interstitial.isLoaded()

    val isLoading: Boolean
        get() = active && interstitial.isLoading

    fun load() {
        // active is set before the disposed check, so it becomes true even when the method returns
        // early.
        active = true
        if (isDisposed) {
            return
        }
        val builder = getAdmob().createRequestBuilder()
        // check throws IllegalStateException if a previous load already finished or is still
        // running; the request builder is created before these checks.
        check(!isLoaded, { "Already loaded" })
        check(!isLoading, { "Loading is in progress" })
        val setLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
        val locationManager = YoModel.locationManager
        // If no LocationInfo exists for the resolved selected id, the request carries no location.
        LocationInfoCollection.getOrNull(locationManager.resolveId(locationManager.getSelectedId()))?.let { info ->
            val position = info.getEarthPosition()
            if (setLocation) {
                val loc = Location("yowindow")
                loc.latitude = position.getLatitude().toDouble() // put placemark location as GPS output
                loc.longitude = position.getLongitude().toDouble()
                // Android Location accuracy is in meters, so the placemark is reported as accurate
                // to 1000 m.
                loc.accuracy = 1000f
                builder.setLocation(loc)
            }

        }

        // When options is null, nothing is set and the request keeps the builder's default
        // personalization.
        options?.let {
            if (!it.isPersonalized()) {
                builder.setNonPersonalized()
            }
        }
        interstitial.load(builder.build())
    }


    fun show(activity: Activity) {
        // Throws if load() was never called.
        if (!active) {
            throw RuntimeException("interstitial is null, AdmobInterstialOwnder disposed")
        }
        // A not-yet-loaded ad only produces an error log; show is still called.
        if (!interstitial.isLoaded()) {
            AppLog.error("Interstitial is not loaded yet")
        }

        interstitial.show(activity)
    }
}
