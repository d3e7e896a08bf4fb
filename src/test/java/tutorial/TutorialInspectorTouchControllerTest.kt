/*
 * Runs the main screen against a local file server that serves current.json and checks the
 * tutorial finger that points at the temperature indicator. The finger is the first PixiImage on
 * the weather stage and the label is the first TextLabel on the UI root. Both are looked up on
 * every access, so their removal shows up as null. The tests expect the finger while the indicator
 * has data and no overlay is up, a pulsing inspector folder meanwhile, mirrored placement right to
 * left, and removal once a tap opens the folder. Completion is saved only after the screen idles.
 */
package tutorial

import android.content.Intent
import app.landscape.WeatherStage
import app.ui.MainScreen
import app.ui.logged
import app.ui.ui
import controls.TextLabel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.PixiImage
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.runUntil
import server.FileServer
import ui.UiRoot
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TutorialInspectorTouchControllerTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Lazy so the server starts only after the TemporaryFolder rule has created its root; setUp is
     * the first code to touch it.
     */
    private val server by lazy { FileServer(folder.root).start() }
    private val weather by lazy { File(folder.root, "weather/current.json").apply { parentFile!!.mkdirs() } }
    private lateinit var screen: MainScreen
    private lateinit var ui: UiRoot
    private val stage get() = WeatherStage.getInstance()
    private val finger get() = stage.children.firstOrNull { it is PixiImage } as PixiImage?
    private val label get() = ui.children.firstOrNull { it is TextLabel } as TextLabel?
    private val indicator get() = ui.getPanels().getTemperatureIndicator()
    private val inspectorFolder get() = ui.getPanels().getInspectorFolder()

    @Before
    fun setUp() {
        GeneralOptions.setTutorialInspectorComplete(false)
        weather.writeText("""{"temperature": 7}""")
        GeneralOptions.setUserRootDomain(server.url.removePrefix("http://"))
    }

    private fun start() {
        screen = MainScreen(Intent().putExtra("locationId", "gn:1"))
        ui = screen.ui()
        runUntil { indicator.isReady() && finger!!.isVisible() }
        frame()
    }

    private fun frame() = ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

    @After
    fun tearDown() {
        screen.controller.pause().stop().destroy()
        GeneralOptions.setUserRootDomain(null)
        GeneralOptions.setTutorialInspectorComplete(false)
        server.stop()
        YoModel.locationManager.select("#home")
    }

    @Test
    fun pointsAtTheIndicatorWhileItIsReadyTheFolderClosedTheMomentLiveAndNoOverlayShown() {
        start()
        // The target point is 2 pixels below the indicator's bottom-left corner, converted to
        // stage coordinates.
        val tip = indicator.localToGlobal(Point(0f, indicator.getHeight() + 2), Point())
        assertEquals(tip.x to tip.y, finger!!.getX() to finger!!.getY())
        assertEquals((PI / 4).toFloat(), finger!!.rotation)
        assertEquals("Tap the temperature to reveal weather information", label!!.textField.getText())
        // The label is centred on x=160 at y=139. Both sides are compared as strings of integer
        // pairs, so fractions drop out.
        assertEquals(((160 - label!!.getWidth() / 2).toInt() to 139).toString(), (label!!.getX().toInt() to label!!.getY().toInt()).toString())
        // Eight samples about 51 ms apart (a 31 ms sleep plus a 20 ms frame) must show more than
        // two distinct alphas, all between 0.2 and 1.
        val alphas = List(8) { Thread.sleep(31); frame(); inspectorFolder.alpha }
        assertTrue(alphas.toSet().size > 2 && alphas.all { it in 0.2f..1f })

        stage.setViewSize(400, 600)
        frame()
        assertEquals((200 - label!!.getWidth() / 2).toInt(), label!!.getX().toInt())
        val overlay = screen.activity.mainWindow.getView().getOverlayController().getOverlay()
        overlay.setShown(true)
        assertFalse(finger!!.isVisible() || label!!.isVisible())
        // While the overlay is shown, the pulse stops with the folder at full alpha.
        assertEquals(1f, inspectorFolder.alpha)
        overlay.setShown(false)
        assertTrue(finger!!.isVisible())

        weather.delete()
        screen.fragment.mainController.appModel.reloadWeather()
        // With current.json gone, the reload leaves the indicator without data, and that hides the
        // finger.
        runUntil { !finger!!.isVisible() }
        assertFalse(indicator.isReady())
    }

    @Config(qualifiers = "ar")
    @Test
    fun rightToLeftPointsAtTheIndicatorsOtherEdgeMirrored() {
        start()
        // Right to left, the finger sits at the indicator's right edge (local x equal to its
        // width) and is rotated the other way.
        val edge = { indicator.localToGlobal(Point(indicator.getWidth(), 0f), Point()).x }
        assertEquals(edge(), finger!!.getX())
        assertEquals((-PI / 4).toFloat(), finger!!.rotation)
        val width = indicator.getWidth()
        // A longer reading widens the indicator, and the finger has to follow the new edge.
        weather.writeText("""{"temperature": -17}""")
        screen.fragment.mainController.appModel.reloadWeather()
        runUntil { indicator.getWidth() > width }
        assertEquals(edge(), finger!!.getX())
    }

    @Test
    fun openingTheFolderCompletesItOnceAndForAll() {
        start()
        val tutorial = screen.activity.mainWindow.tutorial!!
        var finished = 0
        tutorial.finished.add { finished++ }
        val finger = finger!!
        // A point 2 pixels inside the indicator's top-left corner, so both the press and the
        // release land on it.
        val p = indicator.localToGlobal(Point(2f, 2f), Point())
        stage.handleRsEvent(PointerEvent(PointerEvent.DOWN, p.x, p.y), 0)
        stage.handleRsEvent(PointerEvent(PointerEvent.UP, p.x, p.y), 0)
        assertTrue(inspectorFolder.isOpen())
        assertEquals(1, finished)
        assertNull(this.finger)
        assertNull(label)
        assertFalse(GeneralOptions.isTutorialInspectorComplete())
        screen.idle()
        assertTrue(GeneralOptions.isTutorialInspectorComplete())
        ui.getController().appModel.getMomentModel().moment.setTime(0)
        Thread.sleep(300)
        frame()
        // After the moment's time is set to 0, the finger taken before the tap is still marked
        // visible and the folder stays at full alpha.
        assertTrue(finger.isVisible())
        assertEquals(1f, inspectorFolder.alpha)

        tutorial.start()
        assertTrue(logged("TutorialInspectorTouchController.start() for the second time"))
        screen.controller.pause().stop().destroy()
        screen = MainScreen()
        screen.ui()
        assertNull(this.finger)
    }
}
