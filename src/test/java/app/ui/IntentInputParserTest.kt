/*
 * Starts MainScreen with different launch intents and reads the activity's parsed input. It covers
 * location ids from JSON or a URL query, file and content landscape URIs, a notification with
 * date, time and live flag, default launches and rejected input. Tests set the home id in the
 * shared location manager, so tearDown clears it.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtil
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class IntentInputParserTest {
    @After
    fun tearDown() = YoModel.locationManager.setHomeId(null)

    private fun input(intent: Intent) = MainScreen(intent).activity.input

    private fun view(data: String) = input(Intent(Intent.ACTION_VIEW, Uri.parse(data)))

    @Test
    fun readsLocationLandscapeAndMomentFromTheLaunchIntent() {
        // A JSON body with a numeric geoname_id becomes a "gn:" location id.
        assertEquals("gn:524901", view("{\"geoname_id\": 524901}")!!.locationId)
        assertEquals("gn:703448", view("http://primary.example/weather?location_id=gn:703448")!!.locationId)
        assertEquals("file:///sdcard/a.yla", view("file:///sdcard/a.yla")!!.getLandscapeUri())
        assertEquals("content://files/x/b.yla", view("content://files/x/b.yla")!!.getLandscapeUri())
        // A bare path with no scheme parses, but it yields no landscape URI.
        assertNull(view("/sdcard/a.yla")!!.getLandscapeUri())

        YoModel.locationManager.setHomeId("gn:498817")
        val notified = Intent().addCategory("rain_notification").putExtra("locationId", "gn:498817")
            .putExtra("date", "2024-05-01").putExtra("time", "12:30").putExtra("live", true)
        val moment = input(notified)!!
        // A notification for the current home id is reported as "#home".
        assertEquals("#home", moment.locationId)
        assertEquals(1714521600000L, moment.date)
        // "12:30" becomes 12 × 3,600,000 + 30 × 60,000 = 45,000,000 ms.
        assertEquals(45000000L, moment.time)
        assertTrue(moment.isLive)
        assertFalse(moment.isDefaultLaunch)
        // ACTION_MAIN for "#home" counts as a default launch, unlike the notification intent
        // above.
        assertTrue(input(Intent(Intent.ACTION_MAIN).putExtra("locationId", "#home"))!!.isDefaultLaunch)
        // An empty intent still gives an input, but its date is undefined.
        assertTrue(TimeUtil.isUndefined(input(Intent())!!.date))
    }

    @Test
    fun badLocationIdsAndUnresolvableContentFail() {
        // An id without the "gn:" prefix, from an extra or from a URL, makes the whole input null.
        assertNull(input(Intent().putExtra("locationId", "524901")))
        assertNull(view("http://primary.example/weather?location_id=703448"))
        // A content URI whose provider cannot be resolved gives null and logs "Can not open uri".
        assertNull(view("content://nobody/x/file"))
        assertTrue(logged("Can not open uri"))
    }
}
