package rs.lib.mp.file

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Helpers for tests against the stand-in file server.
 */
object Downloads {
    fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
            }
        }
        return out.toByteArray()
    }

    /**
     * Runs the main looper until [task] has finished.
     */
    fun waitFor(task: Task, done: () -> Boolean = { task.isFinished() }) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $task" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
