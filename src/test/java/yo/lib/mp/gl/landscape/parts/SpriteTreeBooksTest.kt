/*
 * Puts a SpriteTreeSeasonBook with season subfolder "season" as the only part of a test landscape
 * and follows what it shows and loads. The tests cover the stub, the fade-in of a season's trees,
 * cancelling a season load, a download from an appdata server, and the tinting and tapping of tree
 * books. Loaded trees appear as source paths in the renderer's texture atlas. The temporary folder
 * is served over HTTP, and the server starts only if a test uses it.
 */
package yo.lib.mp.gl.landscape.parts

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.file.FileTaskQueue
import rs.lib.mp.file.zip
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.runUntil
import rs.lib.mp.task.ManualTask
import server.FileServer
import yo.lib.mp.gl.landscape.startStage
import yo.lib.mp.gl.landscape.testLandscape
import yo.lib.mp.gl.landscape.weatherRenderer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer

/**
 * A season book as the first part of a landscape on the weather stage, and tree books in it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpriteTreeBooksTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val server by lazy { FileServer(tmp.root).start() }
    private val renderer = weatherRenderer()
    private val book = SpriteTreeSeasonBook("book").apply { setSeasonSubfolder("season") }
    private val landscape = testLandscape { parts.add(book) }
    /**
     * A getter, so it reads the book's current dob on each use.
     */
    private val dob get() = book.dob as DisplayObjectContainer

    @After
    fun stop() = server.stop()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun trees() = renderer.textureAtlas.textures.map { it.sourcePath }

    @Test
    fun onStageReadyShowsTheStubLoadsTheSeasonAndFadesItIn() {
        landscape.init(renderer)
        startStage(renderer).addChild(landscape.getView())
        // Until the season has loaded, a LandscapeStub is the only child.
        assertTrue(dob.children.single() is LandscapeStub)
        runUntil { dob.getChildByNameOrNull("root") != null }
        val root = dob.getChildByName("root")
        assertEquals(listOf("assets://landscape/village2/season/summer"), trees())
        // The new root starts at alpha 0 and fades in: about 0.5 after 304 ms, and 1 after 320 ms
        // more, when the stub is gone and root is the only child.
        assertEquals(0f, root.alpha)
        idle(304)
        assertEquals(0.5f, root.alpha, 0.03f)
        assertEquals(2, dob.children.size)
        idle(320)
        assertEquals(1f, root.alpha)
        assertEquals(listOf(root), dob.children)

        // a change back before the other season is loaded cancels its load
        landscape.getContext().setSeasonId("winter")
        landscape.getContext().setSeasonId("summer")
        // Waits 300 ms of real time, during which the cancelled winter load must not replace root.
        val end = System.currentTimeMillis() + 300
        runUntil { System.currentTimeMillis() > end }
        assertSame(root, dob.getChildByName("root"))
        landscape.getContext().setSeasonId("winter")
        // A second switch to winter loads only the winter trees, which then replace summer's in
        // the atlas.
        runUntil { trees() == listOf("assets://landscape/village2/season/winter") }
        assertNotSame(root, dob.getChildByName("root"))
    }

    @Test
    fun fromAppdataThePreloadWaitsUpToItsTimeoutThenALoadDownloadsAndMarksTheFile() {
        File(tmp.root, "landscape/village2").mkdirs()
        val tree = File("src/main/assets/landscape/village2/season/summer")
        // The zip holds the assets' summer tree image and data as s.png and s.bin.
        File(tmp.root, "landscape/village2/summer_1.zip").writeBytes(
            zip("s.png" to File("$tree.png").readBytes(), "s.bin" to File("$tree.bin").readBytes()))
        AppdataServer.rootUrl = server.url
        val stage = startStage(renderer)
        landscape.init(renderer)
        // With the native landscape set, the book fetches its trees from the appdata server.
        book.setNativeLandscape(landscape, 1)
        val fileTask = ManualTask()
        fileTask.start()
        // A registered file task that never finishes keeps the preload from completing by itself,
        // so the preload ends at its timeout: unfinished at 1990 ms and finished at 2010 ms.
        FileTaskQueue.register(fileTask)
        val preload = landscape.createPreloadTask()
        preload.start()
        idle(1990)
        assertFalse(preload.isFinished())
        idle(20)
        assertTrue(preload.isFinished())
        fileTask.done()

        stage.addChild(landscape.getView())
        book.setSeason("summer")
        runUntil { dob.getChildByNameOrNull("root") != null }
        // Exactly one request, for the zip, and afterwards the repository marks the summer file as
        // used.
        assertEquals(listOf("/landscape/village2/summer_1.zip"), server.requests)
        assertTrue(YoModel.appdataRepo.isFileUsed("landscape/village2/summer"))
    }

    @Test
    fun aTreeBookIsTintedByDistanceAndSeasonSwitchesItsSnowLayerAndTellsOfTaps() {
        val stage = startStage(renderer)
        // The body tint follows 1 - d / (d + 2000) for the book's number d: 800 gives 1 - 800/2800
        // ≈ 0.714, and 600 gives 1 - 600/2600 ≈ 0.769.
        val fence = SpriteTreeBook("fenceBack", 800f)
        fence.interactive = true
        // hitRect starts at y 550, so a tap at (5, 560) counts and one at (5, 500) does not,
        // giving one tap in total.
        fence.hitRect = Rectangle(0f, 550f, 20f, 30f)
        val tree = SpriteTreeBook("tree", 600f)
        tree.snowInWinter = true
        book.setSeason("summer")
        book.add(fence)
        book.add(tree)
        landscape.init(renderer)
        val preload = landscape.createPreloadTask()
        preload.start()
        runUntil { preload.isFinished() }
        stage.addChild(landscape.getView())

        val body = fence.container.getChildByName("body")
        val snow = fence.container.getChildByName("snow")
        assertFalse(snow.isVisible())
        assertEquals(1 - 800f / 2800, body.colorTransform!![0], 1e-5f)
        assertEquals(1 - 600f / 2600, tree.container.colorTransform!![0], 1e-5f)
        // In winter the fence's snow layer shows at 0.7 times its tint while the body keeps its
        // own tint; on the tree, the 0.7 factor applies to the whole container.
        landscape.getContext().setSeasonId("winter")
        assertTrue(snow.isVisible())
        assertEquals(0.7f * (1 - 800f / 2800), snow.colorTransform!![0], 1e-5f)
        assertEquals(1 - 800f / 2800, body.colorTransform!![0], 1e-5f)
        assertEquals(0.7f * (1 - 600f / 2600), tree.container.colorTransform!![0], 1e-5f)

        var taps = 0
        fence.onTap.add { taps++ }
        for (y in listOf(560f, 500f)) {
            stage.handleRsEvent(PointerEvent(PointerEvent.DOWN, 5f, y), 0)
            stage.handleRsEvent(PointerEvent(PointerEvent.UP, 5f, y), 0)
        }
        assertEquals(1, taps)
    }
}
