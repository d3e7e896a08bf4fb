/*
 * Checks SpriteTreeDownloadTask against a local FileServer that serves tree_3.zip from a temporary
 * folder. The task downloads the zip and unpacks one png and one bin under a cache key built from
 * the name, version and query. It deletes files with the same name and another version, and it
 * skips the request when both files are already in the cache dir or in the download task's
 * extraLoadDir. A malformed zip makes the task fail with one fixed error, while the specific
 * reason goes to the log and the cache dir is left empty.
 */
package rs.lib.mp.pixi

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.file.MpFile
import rs.lib.mp.file.zip
import server.FileServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SpriteTreeDownloadTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * These are lazy, so the folders are created inside the test, after the TemporaryFolder rule
     * has set up its root.
     */
    private val serverDir by lazy { tmp.newFolder("server") }
    private val server by lazy { FileServer(serverDir).start() }
    private val dir by lazy { MpFile(tmp.newFolder("cache").path) }

    @After
    fun stop() = server.stop()

    private fun load(zip: ByteArray? = null, extraDir: MpFile? = null): SpriteTreeDownloadTask {
        // Without zip bytes, nothing is written to the server folder.
        if (zip != null) File(serverDir, "tree_3.zip").writeBytes(zip)
        val task = SpriteTreeDownloadTask("tree", 3, "${server.url}/tree_3.zip?q=1", dir)
        // The pair is also looked for in this extra directory, besides dir.
        task.downloadTask.extraLoadDir = extraDir
        task.start()
        runUntil { task.isFinished() }
        return task
    }

    @Test
    fun downloadsUnzipsUnderTheCacheKeyAndPurgesOlderVersions() {
        File(dir, "tree_2.png").writeText("old")
        File(dir, "tree_2.bin").writeText("old")
        File(dir, "other.png").writeText("kept")
        val task = load(zip("a.png" to "png".toByteArray(), "a.bin" to "bin".toByteArray()))
        assertTrue(task.isSuccess())
        assertEquals(listOf("/tree_3.zip?q=1"), server.requests)
        // The query q=1 becomes part of the cache key tree_3_q=1; the tree_2 files are removed and
        // other.png is kept.
        assertEquals(listOf("other.png", "tree_3_q=1.bin", "tree_3_q=1.png"), dir.list()!!.sorted())
        assertEquals("bin", File(dir, "tree_3_q=1.bin").readText())
    }

    @Test
    fun aPairAtHandInTheDirOrTheExtraDirSkipsTheDownload() {
        File(dir, "tree_3_q=1.png").writeText("png")
        File(dir, "tree_3_q=1.bin").writeText("bin")
        // With both files already in dir, the task succeeds without a download.
        assertTrue(load().isSuccess())
        // With the bin gone from dir, the pair in extraDir is enough on its own, and no request
        // reaches the server in either load.
        File(dir, "tree_3_q=1.bin").delete()
        val extraDir = MpFile(tmp.newFolder("extra").path)
        File(extraDir, "tree_3_q=1.png").writeText("png")
        File(extraDir, "tree_3_q=1.bin").writeText("bin")
        assertTrue(load(extraDir = extraDir).isSuccess())
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun badZipsFailWithTheirMessageAndLeaveNothingBehind() {
        val bytes = "x".toByteArray()
        // A usable zip holds exactly one png and one bin, and each of these cases breaks that in a
        // different way.
        val cases = listOf(
            zip("tree" to bytes) to "File extension not found",
            zip("a.png" to bytes, "b.png" to bytes) to "png already seen",
            zip("a.bin" to bytes, "b.bin" to bytes) to "bin already seen",
            zip("a.png" to bytes, "a.bin" to bytes, "a.txt" to bytes) to "too many files",
            zip() to "No files found"
        )
        // Every case expects the same top-level error, its own reason somewhere in the log, and no
        // files left in dir.
        for ((zip, message) in cases) {
            ShadowLog.clear()
            val task = load(zip)
            assertEquals(message, "Landscape load error", task.getError()?.message)
            assertTrue(message, ShadowLog.getLogs().any { message in it.msg })
            assertEquals(message, 0, dir.list()!!.size)
        }
    }
}
