/*
 * Checks how an interstitial ad builds its request from the selected location, the remote config
 * and the options flag, and in what order load, loaded and show can follow. Requests are read from
 * Advertising.requests, newest last.
 */
package yo.lib.mp.ad

import admob.AdmobOptions
import ads.Advertising
import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.EarthPosition
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class AdmobInterstitialTest {
    @Test
    fun loadsWithLocationAndConsentThenShows() {
        LocationInfoCollection.put(LocationInfo("gn:1", EarthPosition(55.5f, 37.5f)))
        YoModel.locationManager.select("gn:1")
        AdmobInterstitial("i", AdmobOptions(true)).load()
        // Before ad_set_location is switched on, the request has no location even though one is
        // selected, and AdmobOptions(true) gives a personalized request.
        assertNull(Advertising.requests.last().location)
        assertFalse(Advertising.requests.last().isNonPersonalized)

        YoModel.remoteConfig.update(mapOf("ad_set_location" to true))
        val ad = AdmobInterstitial("i", AdmobOptions(false))
        ad.load()
        // Switched back right after load, so the location must have been read while load built the
        // request.
        YoModel.remoteConfig.update(mapOf("ad_set_location" to false))
        val request = Advertising.requests.last()
        assertEquals(55.5, request.location!!.latitude, 1e-4)
        assertEquals(37.5, request.location!!.longitude, 1e-4)
        assertTrue(request.isNonPersonalized)
        assertTrue(ad.isLoading)
        // load throws while a load is in progress, and it still throws once the ad has loaded.
        assertThrows(IllegalStateException::class.java) { ad.load() }
        // Running the main looper's pending work finishes the load.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ad.isLoaded)
        assertThrows(IllegalStateException::class.java) { ad.load() }

        ad.show(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // show consumes the ad: isLoaded is false afterwards.
        assertFalse(ad.isLoaded)
    }
}
