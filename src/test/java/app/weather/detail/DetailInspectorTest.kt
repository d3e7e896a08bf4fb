/*
 * Serves weather JSON from a temporary folder through a FileServer, opens the inspector folder on
 * the main UI and checks its rows. The rows cover temperature, pressure with a trend arrow, UV,
 * water, visibility, update time, the provider link, sunrise and sunset, theming, interactivity
 * and detaching. start points the user root domain at the server before the screen is built. Each
 * refresh picks update_weather from the menu and waits for the temperature text, since loading is
 * asynchronous. tearDown destroys the activity, stops the server, and restores the root domain,
 * selected location and default time zone.
 */
package app.weather.detail

import android.content.Intent
import app.landscape.WeatherStage
import app.ui.MainScreen
import app.ui.nextStarted
import app.ui.ui
import controls.WeatherLinkButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.runUntil
import server.FileServer
import text.TextField
import widget.PressureArrow
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.EarthPosition
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import java.io.File
import java.util.TimeZone
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
class DetailInspectorTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val server by lazy { FileServer(folder.root).start() }
    /**
     * Created lazily with its parent folder; the tests write the weather JSON here inside the
     * served folder.
     */
    private val file by lazy { File(folder.root, "weather/current.json").apply { parentFile!!.mkdirs() } }
    private lateinit var screen: MainScreen
    private lateinit var inspector: DetailInspector
    private val timeZone = TimeZone.getDefault()

    private fun start(locationId: String) {
        GeneralOptions.setUserRootDomain(server.url.removePrefix("http://"))
        screen = MainScreen(Intent().putExtra("locationId", locationId))
        inspector = screen.ui().getPanels().getInspectorFolder().apply { open() }.inspector
    }

    /**
     * Returns null for a hidden row, so an assertNull here means the row is hidden.
     */
    private fun text(key: String) = inspector.findTextField(key).let { if (it.isVisible()) it.getText() else null }
    /**
     * The temperature is the first TextField child without a name; the rows have names.
     */
    private val temperature get() = inspector.children.first { it is TextField && it.name == null } as TextField
    /**
     * The pressure arrow is the second child of the container named "pressure".
     */
    private val arrow get() = (inspector.children.first { it.name == "pressure" } as DisplayObjectContainer).children[1] as PressureArrow
    private val link get() = inspector.children.first { it is WeatherLinkButton } as WeatherLinkButton

    private fun tap(button: WeatherLinkButton) {
        // Converts a point 5,5 inside the button to stage coordinates so the down and up land on
        // the button.
        val p = button.localToGlobal(Point(5f, 5f), Point())
        WeatherStage.getInstance().handleRsEvent(PointerEvent(PointerEvent.DOWN, p.x, p.y), 0)
        WeatherStage.getInstance().handleRsEvent(PointerEvent(PointerEvent.UP, p.x, p.y), 0)
        screen.idle()
    }

    private fun refresh(temperature: String) {
        screen.openMenu()
        screen.clickItem("update_weather")
        runUntil { this.temperature.getText() == temperature }
    }

    @After
    fun tearDown() {
        screen.controller.pause().stop().destroy()
        GeneralOptions.setUserRootDomain(null)
        server.stop()
        YoModel.locationManager.select("#home")
        TimeZone.setDefault(timeZone)
    }

    @Test
    fun rowsShowTheLoadedWeatherAndTheNoDataFormsAfterAFailedLoad() {
        // Five minutes before now, so the update row reads "Updated 5 min ago".
        val updated = System.currentTimeMillis() - 5 * 60000
        file.writeText("""{"location": {"name": "Moscow", "station": "Vnukovo"}, "temperature": 12.4, "pressure": 1013.2,
            "pressureTrend": 0.8, "uvIndex": 5, "waterTemperature": 18, "visibility": 10000, "provider": "metar.example",
            "link": "https://metar.example/uuee", "updated": $updated}""")
        start("gn:524901")
        runUntil { temperature.getText() == "12°" }
        assertEquals("Pressure 1013 hPa", text("[pressure]"))
        assertTrue(arrow.isVisible())
        // A trend of 0.8 gives -160°, the same as 0.7 below, converted to radians for rotation.
        assertEquals((-160 * PI / 180).toFloat(), arrow.rotation, 1e-5f)
        // The arrow's tint is checked on entries 4 and 5 of its colour transform.
        assertEquals(listOf(0xfc / 255f, 0x50 / 255f), arrow.image.colorTransform!!.slice(4..5))
        assertEquals("UV index 5", text("[uvIndex]"))
        assertEquals("Water 18°", text("[water]"))
        assertEquals("Visibility 10 km", text("[visibility]"))
        assertEquals("Updated 5 min ago", text("[updateTime]"))
        assertEquals("Vnukovo", link.label.getText())
        tap(link)
        assertEquals("https://metar.example/uuee", nextStarted()!!.dataString)

        file.writeText("""{"temperature": -3, "pressure": "sensor failure", "visibility": 800, "provider": "metar.example",
            "substituted": true}""")
        refresh("-3°")
        // Non-numeric pressure shows "?" and hides the arrow; rows missing from the JSON are
        // hidden; 800 m stays in metres, while 10000 above showed as 10 km.
        assertEquals("Pressure ?", text("[pressure]"))
        assertFalse(arrow.isVisible())
        assertNull(text("[uvIndex]"))
        assertNull(text("[water]"))
        assertEquals("Visibility 800 m", text("[visibility]"))
        // Substituted data with no link and no station shows "Metar" and disables the link.
        assertEquals("Metar", link.label.getText())
        assertFalse(link.isEnabled)

        file.delete()
        // With the file gone the load fails, so the rows fall back to "?" and the model keeps an
        // error.
        refresh("?")
        assertEquals(listOf("Pressure ?", "Visibility ?", "Updated ?"), listOf("[pressure]", "[visibility]", "[updateTime]").map(::text))
        assertTrue(inspector.model.weather.error != null)
        val angles = listOf(0.2f, 0.5f, -0.5f, 0.7f, -0.7f, Float.NaN).map(PressureItem::trendToAngle)
        // Trends 0.2 give -90, ±0.5 give -115 and -65, ±0.7 give -160 and -20, and NaN passes
        // through.
        assertEquals(listOf(-90f, -115f, -65f, -160f, -20f, Float.NaN), angles)
    }

    @Test
    fun sunriseAndSunsetComeFromThePositionAndTheDate() {
        // GMT is set so the formatted sunrise and sunset times do not depend on the machine's
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"))
        LocationInfoCollection.put(LocationInfo("gn:2643743", EarthPosition(51.507f, -0.128f)))
        LocationInfoCollection.put(LocationInfo("gn:2729907", EarthPosition(78.22f, 15.65f)))
        start("gn:2643743")
        inspector.model.moment.setTime(1718971200000L)
        assertEquals("3:43 AM" to "8:21 PM", text("[sunrise]") to text("[sunset]"))
        YoModel.locationManager.select("gn:2729907")
        // At the second position, for the same moment, both rows read "absent".
        assertEquals("absent" to "absent", text("[sunrise]") to text("[sunset]"))
    }

    @Test
    fun refreshOnlyRecoloursTheLinkOpensWhileInteractiveAndDetachRemovesTheRows() {
        file.writeText("""{"temperature": 12, "link": "https://metar.example/uuee"}""")
        start("gn:524901")
        runUntil { temperature.getText() == "12°" }
        // Setting the model value alone does not redraw the text, but the theme change does
        // recolour it to blue.
        inspector.model.weather.temperature.value = 30f
        screen.fragment.mainController.getThemeManager().getTheme().set("color", 0x0000ff)
        assertEquals("12°", temperature.getText())
        assertEquals(listOf(0f, 0f, 1f), temperature.colorTransform!!.take(3))
        // While the inspector is not interactive, tapping the link starts nothing.
        inspector.setInteractive(false)
        tap(link)
        assertNull(nextStarted())
        // Detaching the inspector from its parent removes all of its rows.
        inspector.requireParent().removeChild(inspector)
        assertTrue(inspector.children.isEmpty())
    }
}
