/*
 * Prepares a temporary folder for the server, points three settings at the server, builds the
 * activity and alternates Looper time with real sleeps. Scripted actors and stage texts are found
 * by recursive walks over the display tree. The two dumps write one line per node, indented by two
 * spaces per level of depth.
 */
package yo.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.ui.MainFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import server.FileServer
import text.TextField
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.options.GeneralOptions
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Not a test: starts the app (`mvn -B -q test -Dtest=AppStart -Dstart.seconds=N`, with
 * `-Drobolectric.graphicsMode=NATIVE` for a screenshot) for London, with the stand-in server on loopback as its
 * weather (a current weather ten minutes old), appdata and landscape server; keeps the main Looper running N seconds, prints the app's log and, every
 * second, the creatures' scripts and positions, then the texts on the stage; writes target/start/views.txt,
 * target/start/stage.txt (the stage's display tree) and target/start/screen.png. The screen is a phone's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun run() {
        val folder = Files.createTempDirectory("start").toFile()
        // The landscape files from the test resources are copied into the root of the served
        // folder.
        File("src/test/resources/landscapes").copyRecursively(folder)
        File(folder, "weather").mkdir()
        // UPDATED is replaced by a time in epoch milliseconds and stands unquoted, so the JSON
        // gets a number.
        File(folder, "weather/current.json").writeText(WEATHER.replace("UPDATED", (System.currentTimeMillis() - 600_000).toString()))
        val server = FileServer(folder).start()
        GeneralOptions.setUserRootDomain(server.url.removePrefix("http://"))
        AppdataServer.rootUrl = server.url
        System.setProperty("yo.landscape.url", server.url)

        // Three seconds when start.seconds is not set; a value that is not an integer throws.
        val seconds = System.getProperty("start.seconds", "3").toInt()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("locationId", "gn:2643743")
        // setup() takes the activity through create, start and resume, so its fragments exist when
        // the next line reads them.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val controller = (activity.supportFragmentManager.fragments[0] as MainFragment).mainController
        val looper = shadowOf(Looper.getMainLooper())
        // Each second is ten rounds of 100 ms of Looper time plus 100 ms of real sleep, so work on
        // other threads also gets real time.
        repeat(seconds) { second ->
            repeat(10) {
                looper.idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            // Nothing is printed for a second in which the renderer has no stage yet;
            // return@repeat ends only this pass of the loop.
            val stage = controller.glSurface.renderer.stage ?: return@repeat
            actors(stage).forEach {
                println("${second + 1} s: ${it.name} ${it.script?.javaClass?.simpleName} at x=%.0f, z=%.0f".format(it.getWorldX(), it.getWorldZ()))
            }
        }
        // The server is stopped before the dumps, so they show the app as it was at the end of the
        // last second.
        server.stop()
        ShadowLog.getLogsForTag("app").forEach { println("app log: " + it.msg) }
        val out = File("target/start").apply { mkdirs() }
        // Unlike the null check in the loop, requireStage needs the stage to exist by this point.
        val stage = controller.glSurface.renderer.requireStage()
        // Only the stage's direct children are tested for LandscapeView, so such a child's whole
        // subtree is skipped but nothing deeper is filtered.
        stage.children.filter { it !is LandscapeView }.flatMap { texts(it) }.forEach { println("text: ${it.getText()}") }
        val stageTree = StringBuilder()
        fun dumpStage(d: DisplayObject, depth: Int) {
            // A null name prints as empty, and positions are rounded to whole numbers.
            stageTree.append("  ".repeat(depth)).append(d.javaClass.simpleName).append(" ").append(d.name ?: "")
            stageTree.append(" (%.0f, %.0f)".format(d.getX(), d.getY())).append(if (d.isVisible()) "" else " hidden")
            if (d is TextField) stageTree.append(" \"").append(d.getText()).append('"')
            stageTree.append('\n')
            if (d is DisplayObjectContainer) d.children.forEach { dumpStage(it, depth + 1) }
        }
        dumpStage(stage, 0)
        File(out, "stage.txt").writeText(stageTree.toString())
        println("stage tree: " + File(out, "stage.txt").absolutePath)
        val root = activity.window.decorView
        val tree = StringBuilder()
        fun dump(v: View, depth: Int) {
            tree.append("  ".repeat(depth)).append(v.javaClass.name)
            // Uses the id's resource entry name, or the plain number when that lookup throws.
            if (v.id != View.NO_ID) tree.append(" #").append(runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault(v.id.toString()))
            tree.append(" ").append(v.width).append('x').append(v.height).append('\n')
            if (v is ViewGroup) (0 until v.childCount).forEach { dump(v.getChildAt(it), depth + 1) }
        }
        dump(root, 0)
        File(out, "views.txt").writeText(tree.toString())
        println("view tree: " + File(out, "views.txt").absolutePath)
        // Reads the graphics mode in force for this run, which decides whether a PNG is written.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: " + File(out, "screen.png").absolutePath)
        }
    }

    /** The actors on the stage that run a script. */
    private fun actors(d: DisplayObject): List<LandscapeActor> = when {
        d is LandscapeActor && d.script != null -> listOf(d)
        d is DisplayObjectContainer -> d.children.flatMap { actors(it) }
        else -> emptyList()
    }

    /** The non-empty texts on the stage. */
    private fun texts(d: DisplayObject): List<TextField> = when {
        // A TextField ends its branch, and an empty text adds nothing.
        d is TextField -> if (d.getText().isEmpty()) emptyList() else listOf(d)
        d is DisplayObjectContainer -> d.children.flatMap { texts(it) }
        else -> emptyList()
    }

    private companion object {
        const val WEATHER = """{"location": {"name": "London", "region": "England", "country": "United Kingdom",
            "featureCode": "PPLC", "latitude": 51.51, "longitude": -0.13, "station": "Heathrow"}, "temperature": 14.2,
            "pressure": 1016, "pressureTrend": 0.4, "uvIndex": 3, "waterTemperature": 12.5, "visibility": 10000,
            "provider": "metar.example", "link": "http://metar.example/EGLL", "updated": UPDATED}"""
    }
}
