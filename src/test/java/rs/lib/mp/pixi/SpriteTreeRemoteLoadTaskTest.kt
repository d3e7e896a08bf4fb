/*
 * Tests SpriteTreeRemoteLoadTask against a FileServer whose folder each test fills. start waits
 * for the renderer to create its stage before it builds the task. assertTreeLoaded polls until the
 * task finishes and checks that the tree can build its "flag" node. server.requests holds every
 * path asked of the server, so each test can show whether the task downloaded, when, and with
 * which query. The three cases are: only after an earlier FileTaskQueue task ends, never when the
 * tree is already in the extra cache dir, and again on a retry.
 */
package rs.lib.mp.pixi

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.file.FileSystem
import rs.lib.mp.file.FileTaskQueue
import rs.lib.mp.file.zip
import rs.lib.mp.task.ManualTask
import server.FileServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpriteTreeRemoteLoadTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Lazy because a TemporaryFolder has no root until its rule has run, which happens after field
     * initialisers; creating the folder earlier would throw.
     */
    private val serverDir by lazy { tmp.newFolder("server") }
    private val server by lazy { FileServer(serverDir).start() }
    private val renderer = testRenderer()
    private val share = File("src/main/assets/landscape/share/landscape_share")
    private val png = File("$share.png").readBytes()
    private val bin = File("$share.bin").readBytes()

    @After
    fun stop() = server.stop()

    /**
     * The zip entries are s.png and s.bin, yet the first test expects the cached file as
     * trees/share_4.bin, named from the tree name and number given to the task.
     */
    private fun putZip() = File(serverDir, "share_4.zip").writeBytes(zip("s.png" to png, "s.bin" to bin))

    private fun start(retryCount: Int = 0): SpriteTreeRemoteLoadTask {
        renderer.surface.setSize(100, 100)
        runUntil { renderer.stage != null }
        val task = SpriteTreeRemoteLoadTask(renderer, "share", 4, server.url, "trees")
        task.retryCount = retryCount
        task.start()
        return task
    }

    private fun assertTreeLoaded(task: SpriteTreeRemoteLoadTask) {
        runUntil { task.isFinished() }
        assertTrue(task.isSuccess())
        assertNotNull(checkNotNull(task.spriteTree).createByKey("flag"))
    }

    @Test
    fun waitsForThePendingFileTaskThenDownloadsAndLoadsTheTree() {
        putZip()
        val pending = ManualTask()
        pending.start()
        FileTaskQueue.register(pending)
        val task = start()
        val end = System.currentTimeMillis() + 300
        runUntil { System.currentTimeMillis() > end }
        assertFalse(task.isFinished())
        assertEquals(emptyList<String>(), server.requests)
        pending.done()
        assertTreeLoaded(task)
        assertEquals(listOf("/share_4.zip"), server.requests)
        assertTrue(File(FileSystem.getCacheDir(), "trees/share_4.bin").exists())
    }

    @Test
    fun aTreeInTheExtraDirIsLoadedWithoutDownload() {
        val extraDir = File(checkNotNull(FileSystem.getExtraCacheDirPath()), "trees")
        extraDir.mkdirs()
        File(extraDir, "share_4.png").writeBytes(png)
        File(extraDir, "share_4.bin").writeBytes(bin)
        assertTreeLoaded(start())
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun aManualRetryAfterAnErrorDownloadsAgainWithTheRetryCountOfItsBuild() {
        val task = start()
        runUntil { task.isFinished() }
        assertNotNull(task.getError())
        putZip()
        task.retryCount = 1
        task.retry(true)
        assertTreeLoaded(task)
        assertTreeLoaded(start(retryCount = 1))
        // A retry keeps the count the task was started with, so its request has no query even
        // after retryCount was set to 1. Only the task started with 1 asks for share_4.zip?1,
        // which gives three requests in all.
        assertEquals(listOf("/share_4.zip", "/share_4.zip", "/share_4.zip?1"), server.requests)
    }
}
