/*
 * Starts MainActivity for London under Robolectric at a fixed phone screen size, with the weather
 * served as JSON from a temporary folder over HTTP, and checks the running app end to end. Tests
 * reach the app through MainScreen, its fragment's main controller and the GL renderer's stage.
 * frames and pass advance the main looper in small steps and sleep between them, so worker threads
 * get time. start has to come first, because it writes the weather file and points the user root
 * domain at the server. tearDown resets that domain, stops the server and selects the home
 * location again, so no state carries into the next test.
 */
package yo.activity

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import app.creature.EntranceCreature
import app.creature.FishermanActor
import app.creature.SeasonalLandscape
import app.creature.VillageManActor
import app.ui.MainScreen
import app.ui.nextStarted
import app.ui.ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.runUntil
import server.FileServer
import spine.SpineObject
import lightning.LightningBox
import text.TextField
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityStartTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Lazy, so the server starts only when a test first asks for its url, after the rule has made
     * the folder.
     */
    private val server by lazy { FileServer(folder.root).start() }

    @After
    fun tearDown() {
        GeneralOptions.setUserRootDomain(null)
        server.stop()
        YoModel.locationManager.select("#home")
    }

    /** Frames go by, and the worker thread's work, until [condition] holds. */
    private fun frames(condition: () -> Boolean) {
        // At most 200 steps of 16 ms, about 3.2 s of looper time; the assert fails the test if the
        // condition never held.
        pass(200, 16, condition)
        assertTrue(condition())
    }

    /** Main-Looper time goes by in [steps] steps of [stepMs], and the worker thread's work, or until [condition] holds. */
    private fun pass(steps: Int, stepMs: Long, condition: () -> Boolean = { false }) {
        repeat(steps) {
            // Checked before each step, so a condition that already holds costs no looper time.
            if (condition()) return
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            // Idling the looper runs only main-thread work, so a real sleep between steps lets
            // background threads progress.
            Thread.sleep(5)
        }
    }

    /** A tap on the screen where [dob] shows, which is inside the GL surface. */
    private fun MainScreen.tap(dob: DisplayObject) {
        // The object's centre in global stage coordinates. It is used as a pixel position inside
        // the surface and offset by the surface's position in the window.
        val p = dob.localToGlobal(Point(dob.getWidth() / 2, dob.getHeight() / 2), Point())
        val surface = fragment.mainController.glSurface
        // Fails with the point in the message when the centre lies outside the surface, where a
        // touch would not reach the stage.
        assertTrue("$p", p.x in 0f..surface.width.toFloat() && p.y in 0f..surface.height.toFloat())
        val at = IntArray(2).also { surface.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one timestamp and are dispatched through the decor view, so they
            // take the whole route from the window to the GL surface.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + p.x, at[1] + p.y, 0))
        }
        idle()
    }

    private fun serve(weather: String) {
        File(folder.root, "weather").mkdirs()
        File(folder.root, "weather/current.json").writeText(weather)
    }

    /** MainActivity started for London, with the served weather. */
    private fun start(weather: String = """{"location": {"name": "London", "latitude": 51.51, "longitude": -0.13}, "pressure": 1016}"""): MainScreen {
        serve(weather)
        GeneralOptions.setUserRootDomain(server.url.removePrefix("http://"))
        return MainScreen(Intent().putExtra("locationId", "gn:2643743"))
    }

    @Test
    fun theStartJoinsStageLandscapeCreaturesHeaderRowsAndMenuAndTouchesReachTheStage() {
        val screen = start()
        val controller = screen.fragment.mainController
        val ui = screen.ui()
        val stage = controller.glSurface.renderer.requireStage()
        val landscape = controller.appModel.landscapeModel.stage.landscapeHolder.landscape as SeasonalLandscape
        // The landscape loads asynchronously, so the test waits until its view is on the stage and
        // then requires it to be the stage's first child.
        runUntil { landscape.getView().parent === stage }
        assertSame(stage.children[0], landscape.getView())
        assertTrue(landscape.isPlay())
        val life = landscape.life
        runUntil { life.oldmanActor.script is FishermanActor && life.dogActor.script is EntranceCreature }

        val texts = { ui.getHeader().locationButton.children.filterIsInstance<TextField>().map { it.getText() } }
        // Location text and pressure fill in only after the weather arrives, so both are polled
        // frame by frame.
        frames { "London" in texts() }
        val inspector = ui.getPanels().getInspectorFolder().inspector
        frames { inspector.findTextField("[pressure]").getText().contains("1016") }
        // A normal start adds no objects named debug_edge or ball to the life container.
        assertTrue(life.container.children.none { it.name == "debug_edge" || it.name == "ball" })

        // Tapping the old man's first spine child switches his skin to holiday; tapping the house
        // button then gives him a VillageManActor script.
        screen.tap((life.oldmanActor.content as SpineObject).children[0])
        assertEquals("holiday", life.oldman.getSkeleton().getSkin())
        screen.tap((life.container.getChildByName("buttons") as DisplayObjectContainer).getChildByName("house"))
        assertTrue(life.oldmanActor.script is VillageManActor)
        screen.tap(ui.getHeader().locationButton)
        // The location button starts an activity whose data is the controller's site followed by
        // /search.
        assertEquals("${controller.site}/search", nextStarted()!!.data.toString())

        // The count is taken before the menu action, so exactly one more request, the weather
        // reload, is expected.
        val loads = server.requests.size
        screen.openMenu()
        screen.clickItem("update_weather")
        runUntil { server.requests.size == loads + 1 }
    }

    @Test
    fun pausingTheActivityStopsTheFramesAndTheLandscapeUntilItResumes() {
        val screen = start()
        val controller = screen.fragment.mainController
        val landscape = controller.appModel.landscapeModel.stage.landscapeHolder.landscape as SeasonalLandscape
        runUntil { landscape.isPlay() && landscape.life.dogActor.script is EntranceCreature }
        var ticks = 0
        // ticks counts stage frames. It is reset after the pause, so only frames during the paused
        // three seconds count.
        controller.glSurface.renderer.requireStage().frameEvents.add { ticks++ }
        val actors = listOf(landscape.life.oldmanActor, landscape.life.dogActor)
        val places = { actors.map { it.getWorldX() to it.getWorldZ() } }
        screen.controller.pause()
        val paused = places()
        ticks = 0
        // Three seconds of looper time while paused must bring no frames and no change in the
        // world x and z of the old man or the dog.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(0, ticks)
        assertEquals(paused, places())
        assertFalse(landscape.isPlay())

        screen.controller.resume()
        // After resume there must be at least one frame and a move by at least one of the two
        // actors.
        frames { ticks > 0 && places() != paused }
        assertTrue(landscape.isPlay())
    }

    @Test
    fun thunderInTheServedWeatherStrikesBoltsInTheSkyUntilAnUpdateWithoutIt() {
        // The served weather sets only thunder; this test needs neither the location nor the
        // pressure.
        val screen = start("""{"thunder": true}""")
        val controller = screen.fragment.mainController
        val landscape = controller.appModel.landscapeModel.stage.landscapeHolder.landscape as SeasonalLandscape
        runUntil { landscape.isPlay() }
        // Walks the display tree depth first and collects every LightningBox; single() requires
        // exactly one in the landscape.
        fun boxes(d: DisplayObject): List<LightningBox> =
            if (d is LightningBox) listOf(d) else (d as? DisplayObjectContainer)?.children?.flatMap { boxes(it) }.orEmpty()
        val box = boxes(landscape.getView()).single()
        var bolts = 0
        landscape.getContext().thunder.onBoltStart.add { bolts++ }
        // Allows up to 30 s of looper time for a bolt to appear as a child of the box. One more
        // second must then leave the box empty.
        pass(300, 100) { box.children.isNotEmpty() }
        assertTrue(box.children.isNotEmpty())
        pass(10, 100)
        assertTrue(box.children.isEmpty())

        // The next served weather has no thunder, and after the update the model's thunder flag
        // must turn false.
        serve("{}")
        screen.openMenu()
        screen.clickItem("update_weather")
        runUntil { !controller.appModel.getMomentModel().weather.thunder }
        val struck = bolts
        // Fifteen more seconds without thunder must strike no further bolt.
        pass(150, 100)
        assertEquals(struck, bolts)
    }
}
