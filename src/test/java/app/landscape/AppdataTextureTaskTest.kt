/*
 * Checks AppdataTextureTask against a local FileServer that serves a temporary folder: download,
 * caching, reload through the texture's factory, an HTTP error followed by a retry, and cancel.
 * The server starts lazily on first use inside the temp folder. start points AppdataServer.rootUrl
 * at it before each task is created, and stop shuts it down after every test.
 */
package app.landscape

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.file.FileSystem
import rs.lib.mp.pixi.runUntil
import rs.lib.mp.pixi.testRenderer
import server.FileServer
import yo.lib.mp.model.appdata.AppdataServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppdataTextureTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val serverDir by lazy { tmp.newFolder("server") }
    private val server by lazy { FileServer(serverDir).start() }
    private val renderer = testRenderer()

    @After
    fun stop() = server.stop()

    /**
     * Copies the app's star.png asset into the served "tex" folder so the server can answer
     * "/tex/star.png".
     */
    private fun putPng() = File(serverDir, "tex").apply { mkdirs() }.resolve("star.png")
        .writeBytes(File("src/main/assets/landscape/sky/star.png").readBytes())

    private fun start(): AppdataTextureTask {
        AppdataServer.rootUrl = server.url
        // The 7 shows up as the "?7" query on every request the server records.
        val task = AppdataTextureTask(renderer, "tex/star.png", 7)
        task.start()
        return task
    }

    @Test
    fun downloadsAndLoadsTheTextureWithAFactoryThatReloadsIt() {
        putPng()
        val task = start()
        runUntil { task.isFinished() }
        assertTrue(task.isSuccess())
        val texture = task.requireTexture()
        assertTrue(texture.width > 0)
        // The download is also written under the cache directory at appdata/tex/star.png.
        assertTrue(File(FileSystem.getCacheDir(), "appdata/tex/star.png").exists())
        val reload = checkNotNull(texture.loadTaskFactory).create()
        reload.start()
        runUntil { reload.isFinished() }
        assertTrue(reload.isSuccess())
        // The reload fills the same texture object instead of making a new one, and it fetches
        // again, so the server logs two identical requests.
        assertSame(texture, reload.texture)
        assertEquals(listOf("/tex/star.png?7", "/tex/star.png?7"), server.requests)
    }

    @Test
    fun anHttpErrorFinishesWithAnErrorAndARetryWorksOnceTheServerIsFixed() {
        // No PNG has been written yet, so the server request fails and the task finishes with an
        // error and no texture.
        val task = start()
        runUntil { task.isFinished() }
        assertNotNull(task.getError())
        assertNull(task.texture)
        putPng()
        // After the file is served, retry reruns the task on the same object, which then succeeds.
        task.retry(true)
        runUntil { task.isFinished() }
        assertTrue(task.isSuccess())
        assertNotNull(task.texture)
    }

    @Test
    fun cancelStopsTheChain() {
        putPng()
        val task = start()
        task.cancel()
        // Waits for the first request and then 300 ms more, so a chain that went on after cancel
        // would have time to set a texture.
        runUntil { server.requests.isNotEmpty() }
        val end = System.currentTimeMillis() + 300
        runUntil { System.currentTimeMillis() > end }
        assertTrue(task.isCancelled())
        assertNull(task.texture)
    }
}
