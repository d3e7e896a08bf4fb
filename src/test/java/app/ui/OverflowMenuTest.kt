/*
 * Opens the overflow popup menu on MainScreen and checks what each item does: started intents,
 * dialogs, log lines, popup closing, sizing, and items shown only in some states or remote-config
 * settings. The opened helper builds a fresh screen for each item, optionally launched with a
 * location intent. It clicks the item, asserts that the popup closed and returns the next started
 * intent. Remote config keys, DebugFlags and the selected location are shared, so tearDown puts
 * them back.
 */
package app.ui

import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import core.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.EarthPosition
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class OverflowMenuTest {
    @After
    fun tearDown() {
        DebugFlags.enabled = false
        YoModel.remoteConfig.update(mapOf("five_star_trick" to null, "discount_percent" to 0, "overflow_notification_url" to null))
        YoModel.locationManager.select("#home")
    }

    private fun opened(id: String, intent: Intent? = null): Intent? {
        val screen = MainScreen(intent)
        screen.openMenu()
        screen.clickItem(id)
        // Every item passed through opened must close the popup; rate is tested on its own because
        // it can stay open.
        assertFalse("$id closes the popup", screen.popup()!!.isShowing)
        return nextStarted()
    }

    @Test
    fun popupIsSizedToItsWidestItemAndReportsASecondOpen() {
        val screen = MainScreen()
        val popup = screen.openMenu()
        assertTrue(popup.isShowing)
        val list = screen.menuList()
        // Measures each row with unspecified specs (0, 0) to find the natural width of the widest
        // one.
        val widest = (0 until list.adapter.count).maxOf { i ->
            list.adapter.getView(i, null, FrameLayout(screen.activity)).apply { measure(0, 0) }.measuredWidth
        }
        assertTrue(widest > 0)
        // The list width is the widest row times 1.05, truncated; a widest row of 200 gives 210.
        assertEquals((widest * 1.05f).toInt(), list.layoutParams.width)
        // Calling open while the popup is showing only logs "Popup menu is already open".
        screen.fragment.overflowMenuController.open()
        assertTrue(logged("Popup menu is already open"))
    }

    @Test
    fun itemsOpenTheirScreens() {
        // Debug flags are on so the "test" and "debug" items can be clicked below.
        DebugFlags.enabled = true
        val site = "http://" + YoModel.getRootDomain()
        val city = Intent().putExtra("locationId", "gn:524901")
        // The colon in the location id is percent-encoded as %3A in the query.
        assertEquals("$site/radar?location_id=gn%3A524901", opened("radar", city)!!.dataString)
        assertEquals("$site/weather?location_id=gn%3A524901", opened("weather", city)!!.dataString)
        assertEquals("$site/search", opened("location_search")!!.dataString)
        assertEquals("$site/help", opened("help")!!.dataString)
        assertEquals("http://landscape." + YoModel.getRootDomain() + "/", opened("landscape")!!.dataString)
        assertEquals("market://details?id=yo.app", opened("store_shots")!!.dataString)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened("settings")!!.action)
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, opened("wallpaper")!!.action)
        val share = opened("share")!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("$site/", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // update_weather starts no activity; its effect shows only as the reload log line.
        assertNull(opened("update_weather"))
        assertTrue(logged("AppModel.reloadWeather()"))
        assertNull(opened("test"))
        assertTrue(logged("TestController: test: finished!"))
        opened("debug")
        assertEquals("Debug", shadowOf(latestDialog()).title)
    }

    @Test
    fun videoCaptureNeedsALandscapeThatIsNotAPicture() {
        val screen = MainScreen()
        val landscape = screen.fragment.mainController.appModel.landscapeModel.stage.landscapeHolder.landscape
        // A landscape of type "picture" hides video_capture; type "class" shows it.
        landscape.info = LandscapeInfo("a").apply { manifest.type = "picture" }
        screen.openMenu()
        assertFalse(screen.fragment.overflowMenuController.viewModel.items.any { it.id == "video_capture" })
        screen.popup()!!.dismiss()
        landscape.info = LandscapeInfo("a").apply { manifest.type = "class" }
        screen.openMenu()
        screen.clickItem("video_capture")
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, nextStarted()!!.action)
    }

    @Test
    fun chatOpensTheCityLinkOrReportsAnError() {
        // Each id maps to the link code expected for it; "1" has none, so no activity starts and
        // "chat url is null" is logged.
        val links = mapOf("498817" to "INVITE_CODE_1", "524901" to "INVITE_CODE_2", "703448" to "INVITE_CODE_3", "1" to null)
        for ((id, code) in links) {
            LocationInfoCollection.put(LocationInfo("gn:$id", EarthPosition(0f, 0f)))
            val started = opened("chat", Intent().putExtra("locationId", "gn:$id"))
            assertEquals(code?.let { "https://t.me/joinchat/$it" }, started?.dataString)
        }
        assertTrue(logged("chat url is null"))
    }

    @Test
    fun rateKeepsThePopupOpenUnlessTheFiveStarTrickIsOn() {
        val screen = MainScreen()
        screen.openMenu()
        screen.clickItem("rate")
        assertEquals("market://details?id=yo.app", nextStarted()!!.dataString)
        // By default rate leaves the popup showing; with five_star_trick on, it closes the popup
        // and shows a dialog instead.
        assertTrue(screen.popup()!!.isShowing)
        YoModel.remoteConfig.update(mapOf("five_star_trick" to true))
        screen.clickItem("rate")
        assertFalse(screen.popup()!!.isShowing)
        assertEquals("Do you like the app?", shadowOf(latestDialog()).message)
    }

    @Test
    fun buyUnlimitedShowsTheSaleOnlyInSaleMode() {
        // buy_unlimited starts no activity but shows a dialog, titled "Unlimited" normally and
        // "Sale" once discount_percent is 30.
        assertNull(opened("buy_unlimited"))
        assertEquals("Unlimited", shadowOf(latestDialog()).title)
        YoModel.remoteConfig.update(mapOf("discount_percent" to 30))
        opened("buy_unlimited")
        assertEquals("Sale", shadowOf(latestDialog()).title)
    }

    @Test
    fun notificationOpensTheRemoteUrl() {
        YoModel.remoteConfig.update(mapOf("overflow_notification_url" to "https://news.example/1"))
        assertEquals("https://news.example/1", opened("notification")!!.dataString)
    }

    @Test
    fun buttonsRefreshOpenAlarmsAndSurprisesAndRotationCloses() {
        val screen = MainScreen()
        var popup = screen.openMenu()
        // The alarm button stays gone until some activity resolves ACTION_SHOW_ALARMS.
        assertEquals(View.GONE, popup.contentView.findViewById<View>(R.id.alarm).visibility)
        popup.contentView.findViewById<View>(R.id.refresh).performClick()
        assertFalse(popup.isShowing)
        assertTrue(logged("AppModel.reloadWeather()"))

        val alarms = Intent(AlarmClock.ACTION_SHOW_ALARMS)
        // Registers a resolver for the alarms intent, so the next open shows the alarm button.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(alarms,
            android.content.pm.ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "clock"; name = "Alarms" } })
        popup = screen.openMenu()
        val alarm = popup.contentView.findViewById<View>(R.id.alarm)
        assertEquals(View.VISIBLE, alarm.visibility)
        alarm.performClick()
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, nextStarted()!!.action)

        screen.openMenu().contentView.findViewById<View>(R.id.surprise).performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        popup = screen.openMenu()
        // Switching to landscape and pushing a configuration change dismisses the open popup.
        RuntimeEnvironment.setQualifiers("+land")
        screen.controller.configurationChange()
        assertFalse(popup.isShowing)
    }
}
