package yo.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * Not a test: starts the app (`mvn -B -q test -Dtest=AppStart -Dstart.seconds=N`, with
 * `-Drobolectric.graphicsMode=NATIVE` for a screenshot), keeps the main Looper running N seconds, prints
 * the app's log and writes target/start/views.txt and target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "3").toInt()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(seconds * 10) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        ShadowLog.getLogsForTag("app").forEach { println("app log: " + it.msg) }
        val out = File("target/start").apply { mkdirs() }
        val root = activity.window.decorView
        val tree = StringBuilder()
        fun dump(v: View, depth: Int) {
            tree.append("  ".repeat(depth)).append(v.javaClass.name)
            if (v.id != View.NO_ID) tree.append(" #").append(runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault(v.id.toString()))
            tree.append(" ").append(v.width).append('x').append(v.height).append('\n')
            if (v is ViewGroup) (0 until v.childCount).forEach { dump(v.getChildAt(it), depth + 1) }
        }
        dump(root, 0)
        File(out, "views.txt").writeText(tree.toString())
        println("view tree: " + File(out, "views.txt").absolutePath)
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: " + File(out, "screen.png").absolutePath)
        }
    }
}
