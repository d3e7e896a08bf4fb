/*
 * Drives the main screen's header location button in Robolectric and checks its text, subtitle,
 * icons, layout, tap handling and theming against the location model. Each test builds a
 * MainScreen with start, which takes the button from the UI root and lets one 50 ms frame run. The
 * model is then changed through place and select, and each change needs another frame before the
 * button reflects it. Locations, remote config and the home and geo settings are shared
 * singletons, so tearDown destroys the activity and resets them for the next test.
 */
package app.header

import android.content.Intent
import app.landscape.WeatherStage
import app.ui.MainScreen
import app.ui.nextStarted
import app.ui.ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.PixiImage
import rs.lib.mp.pixi.PointerEvent
import text.TextField
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.EarthPosition
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerInfo
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeaderLocationButtonTest {
    private lateinit var screen: MainScreen
    private lateinit var button: HeaderLocationButton
    /**
     * The title is the first TextField child and the summary the second; both getters query the
     * children again on every read.
     */
    private val title get() = button.children.filterIsInstance<TextField>()[0]
    private val summary get() = button.children.filterIsInstance<TextField>()[1]
    /**
     * Icons are the PixiImage children that are not ColorRect; index 0 is checked against geo
     * location, and index 1 is the search icon in the TV layout.
     */
    private val icons get() = button.children.filter { it is PixiImage && it !is ColorRect }

    private fun start(intent: Intent? = null) {
        screen = MainScreen(intent)
        button = screen.ui().getHeader().locationButton
        frame()
    }

    /**
     * Runs the main-looper tasks due within the next 50 ms of virtual time, so changes posted by
     * the model reach the button before the asserts.
     */
    private fun frame() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    /**
     * Registers a location with a fixed position and country "Russia"; featureCode and district
     * feed the case where a district of a settlement loses its subtitle.
     */
    private fun place(id: String, name: String, region: String?, featureCode: String? = null, district: Boolean = false) =
        LocationInfoCollection.put(LocationInfo(id, EarthPosition(55f, 37f), ServerInfo(name, region, "Russia", featureCode, district)))

    private fun select(id: String) {
        YoModel.locationManager.select(id)
        frame()
    }

    @After
    fun tearDown() {
        screen.controller.pause().stop().destroy()
        // Mapping the key to null clears the override that some tests set.
        YoModel.remoteConfig.update(mapOf("show_region_in_header" to null))
        // Puts selection, home id and geo location back to their defaults so the next test starts
        // without a chosen place.
        YoModel.locationManager.apply { select("#home"); setHomeId(null); setGeoLocationEnabled(false) }
    }

    @Test
    fun asksForASearchUntilALocationThenShowsItsTitleAndSubtitle() {
        start()
        assertEquals("Tap to search for a location", title.getText())
        assertFalse(summary.isVisible())
        assertTrue(button.getSkin().highlight.isVisible())
        // Before this point no location is chosen, so the title asks for a search, the subtitle is
        // hidden and the highlight is shown; selecting a place gives "region, country" as
        // subtitle.
        place("gn:1", "Tver", "Tver Oblast")
        select("gn:1")
        assertEquals("Tver" to "Tver Oblast, Russia", title.getText() to summary.getText())
        assertTrue(summary.isVisible())
        assertFalse(button.getSkin().highlight.isVisible())
        assertFalse(icons[0].isVisible())
    }

    @Test
    fun geoLocationDropsTheSubtitleWithoutTheRegionOrForADistrictOfASettlement() {
        place("gn:1", "Tver", "Tver Oblast")
        place("gn:2", "Khamovniki", "Moscow", "PPLX", true)
        YoModel.locationManager.apply { setHomeId("gn:1"); setGeoLocationEnabled(true) }
        start()
        assertEquals("Tver", title.getText())
        assertFalse(summary.isVisible())
        // Icon 0 shows while the geo-located home is displayed, and it is hidden once a place is
        // selected directly.
        assertTrue(icons[0].isVisible())
        // Turning on show_region_in_header brings the subtitle back for gn:1, but gn:2 ("PPLX"
        // with district true) stays without one.
        YoModel.remoteConfig.update(mapOf("show_region_in_header" to true))
        YoModel.locationManager.setHomeId("gn:2")
        frame()
        assertFalse(summary.isVisible())
        YoModel.locationManager.setHomeId("gn:1")
        frame()
        assertTrue(summary.isVisible())
        select("gn:2")
        // Selected directly rather than through geo location, gn:2 shows its region and country.
        assertEquals("Moscow, Russia", summary.getText())
        assertFalse(icons[0].isVisible())
    }

    @Test
    fun trimsLongTextToFit() {
        // Four repeats make an 80-character name, which must be cut with "..." and fit within the
        // width left after contentInset.
        place("gn:1", "Llanfairpwllgwyngyll".repeat(4), "Anglesey")
        start(Intent().putExtra("locationId", "gn:1"))
        assertTrue(title.getText().startsWith("Llanfair") && title.getText().endsWith("..."))
        assertTrue(title.getWidth() <= button.getWidth() - button.contentInset)
    }

    @Config(qualifiers = "ar")
    @Test
    fun rightToLeftPutsTheTextLeftOfTheInset() {
        start()
        // With the "ar" locale the layout is right to left, so the title's right edge sits at
        // minus contentInset.
        assertEquals(-button.contentInset.toFloat(), title.getX() + title.getWidth(), 0.01f)
    }

    @Config(qualifiers = "television")
    @Test
    fun tvCentresTheTextBesideASearchIcon() {
        start()
        assertEquals(0, button.contentInset)
        val search = icons[1]
        // On TV the inset is 0, and the block of title, a 24-unit gap and search icon is centred:
        // the title's x plus half the block width equals half the button width.
        assertEquals(button.getWidth() / 2, title.getX() + (title.getWidth() + search.getWidth() + 24) / 2, 0.01f)
    }

    @Test
    fun aTapOpensTheSearchOnALaterTurnButNotWithButtonThree() {
        start()
        val stage = WeatherStage.getInstance()
        stage.handleRsEvent(PointerEvent(PointerEvent.DOWN, 100f, 30f), 0)
        // An up with button 3 after a down starts nothing, even after idle.
        stage.handleRsEvent(PointerEvent(PointerEvent.UP, 100f, 30f, 3), 0)
        screen.idle()
        assertNull(nextStarted())
        stage.handleRsEvent(PointerEvent(PointerEvent.DOWN, 100f, 30f), 0)
        // While pressed, the button's alpha drops to 0.6.
        assertEquals(0.6f, button.alpha)
        stage.handleRsEvent(PointerEvent(PointerEvent.UP, 100f, 30f), 0)
        // The search is not started on the up itself, only after screen.idle runs the posted task.
        assertNull(nextStarted())
        screen.idle()
        assertEquals(screen.fragment.mainController.site + "/search", nextStarted()!!.dataString)
        assertFalse(button.getSkin().highlight.isVisible())
    }

    @Test
    fun followsTheThemeUntilDisposed() {
        start()
        val theme = screen.fragment.mainController.getThemeManager().getTheme()
        // Held before dispose so the later asserts read the same field even if the button changes
        // its children.
        val title = title
        theme.set("color", 0xff0000)
        theme.set("alpha", 0.5f)
        assertEquals(listOf(1f, 0f, 0f), title.colorTransform!!.take(3))
        // With theme alpha 0.5, the test expects icon 0 at alpha 0.35.
        assertEquals(0.35f, icons[0].alpha, 1e-6f)
        // After dispose, neither the theme change nor the new location reaches the title: colour
        // and prompt text stay as before.
        button.dispose()
        theme.set("color", 0x00ff00)
        place("gn:1", "Tver", "Tver Oblast")
        select("gn:1")
        assertEquals(listOf(1f, 0f, 0f), title.colorTransform!!.take(3))
        assertEquals("Tap to search for a location", title.getText())
    }
}
