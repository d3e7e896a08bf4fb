/*
 * Runs BitmapLoadTask under Robolectric with native graphics, loading assets, file paths and raw
 * resources under BitmapManager's reference counts. Each load is requested on BitmapManager first
 * and then started. It is finished by pumping the paused main Looper while the decode runs on the
 * platform worker thread. The tests check bitmap sizes and the manager's item listing. They also
 * check that the bitmap is released on the last reference, that a pending load is cancelled, and
 * the errors for missing or undecodable files. Every test ends with BitmapManager holding no
 * items.
 */
package app.bitmap

import android.os.Looper
import core.Platform
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedLooper
import yo.app.R

// Native graphics decode as a device does (legacy graphics make a bitmap from any bytes)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class BitmapLoadTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A 4×3 JPEG from the test resources, addressed by its absolute path.
     */
    private val jpeg = File("src/test/resources/res/raw/bitmap_test.jpg").absolutePath

    /** Runs the main Looper until the worker has posted the task's result and the task has finished. */
    private fun finish(task: BitmapLoadTask): BitmapLoadTask {
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        // Polls for up to five seconds of wall time, running posted messages each round. The
        // assertion then fails with the task's text if it never finished.
        val end = System.currentTimeMillis() + 5000
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            looper.poll(100)
            looper.idle()
        }
        assertTrue("not finished: $task", task.isFinished())
        return task
    }

    /** Waits until the worker has run everything posted so far, then runs what it posted back. */
    private fun drainWorker() {
        val drained = CountDownLatch(1)
        // The latch is posted behind any earlier work on the worker, so it opens once that work
        // has run. Idle then delivers what that work posted to the main Looper.
        Platform.getWorkerThreadController().post { drained.countDown() }
        assertTrue(drained.await(5, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun load(path: String): BitmapLoadTask {
        // Each load takes one reference on the path before starting its task, and the test must
        // release it later.
        BitmapManager.requestPath(path)
        val task = BitmapLoadTask(path)
        task.start()
        // The decode runs on the worker thread, so the task cannot have finished yet
        assertFalse(task.isFinished())
        return finish(task)
    }

    @Test
    fun loadsByAssetAssetsUrlFileAndResource() {
        val paths = listOf("tex/a.png", "assets://tex/a.png", jpeg)
        for (path in paths) assertTrue(load(path).isSuccess())
        // A second request on the bare asset path, so it is listed with a count of 2 and needs two
        // releases.
        BitmapManager.requestPath("tex/a.png")
        val id = R.raw.bitmap_test
        BitmapManager.requestResource(id)
        assertTrue(finish(BitmapLoadTask(RuntimeEnvironment.getApplication(), id).also { it.start() }).isSuccess())

        val png = BitmapManager.getBitmapForPath("assets://tex/a.png")!!
        assertEquals(3 to 2, png.getWidth() to png.getHeight())
        val fromFile = BitmapManager.getBitmapForPath(jpeg)!!
        val fromResource = BitmapManager.getBitmapForResource(id)!!
        assertEquals(4 to 3, fromFile.getWidth() to fromFile.getHeight())
        assertEquals(4 to 3, fromResource.getWidth() to fromResource.getHeight())
        // Each item is listed as key(count) followed by a space; resources are keyed as res:<id>.
        assertEquals("tex/a.png(2) assets://tex/a.png(1) $jpeg(1) res:$id(1) ", BitmapManager.describeItems())

        paths.forEach { BitmapManager.releasePath(it) }
        BitmapManager.releasePath("tex/a.png")
        BitmapManager.releaseResource(id)
        assertFalse(BitmapManager.hasItems())
    }

    @Test
    fun referenceCountingKeepsReleasesAndCancels() {
        // Two references are held, the explicit request plus the one inside load. The first
        // release keeps the same bitmap and the second frees it.
        BitmapManager.requestPath(jpeg)
        load(jpeg)
        val bitmap = BitmapManager.getBitmapForPath(jpeg)!!
        BitmapManager.releasePath(jpeg)
        assertFalse(bitmap.isReleased())
        assertTrue(BitmapManager.getBitmapForPath(jpeg) === bitmap)
        BitmapManager.releasePath(jpeg)
        assertTrue(bitmap.isReleased())
        assertFalse(BitmapManager.hasItems())

        // Hold the worker so that the release comes while the decode is pending
        val hold = CountDownLatch(1)
        Platform.getWorkerThreadController().post { hold.await() }
        BitmapManager.requestPath(jpeg)
        val task = BitmapLoadTask(jpeg)
        task.start()
        // Releasing the only reference while the decode is held back leaves the task cancelled
        // once the main Looper runs.
        BitmapManager.releasePath(jpeg)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isCancelled())
        hold.countDown()
        // Once the held worker gets to the decode, the cancelled task stores no bitmap and leaves
        // no item.
        drainWorker()
        assertNull(BitmapManager.getBitmapForPath(jpeg))
        assertFalse(BitmapManager.hasItems())
    }

    @Test
    fun missingAndUndecodableFilesFinishWithErrors() {
        val missing = File(tmp.root, "missing.png").path
        val task = load(missing)
        // The error's details include the missing file's path.
        assertTrue(task.getError()!!.details!!.contains("missing"))
        assertNull(BitmapManager.getBitmapForPath(missing))
        // A failed load leaves neither a bitmap nor a task under the path, but the reference taken
        // by load still has to be released.
        assertNull(BitmapManager.getTaskForPath(missing))
        BitmapManager.releasePath(missing)

        val bad = tmp.newFile("bad.png").apply { writeText("no image") }.path
        try {
            // The same undecodable bytes fail with a different message depending on
            // useNativeDecode. The finally block restores native decoding so later tests are
            // unaffected.
            for ((native, message) in listOf(true to "Bitmap load error", false to "Landscape load error")) {
                BitmapLoadTask.useNativeDecode = native
                assertEquals(message, load(bad).getError()?.message)
                assertNull(BitmapManager.getBitmapForPath(bad))
                BitmapManager.releasePath(bad)
            }
        } finally {
            BitmapLoadTask.useNativeDecode = true
        }
        assertFalse(BitmapManager.hasItems())
    }
}
