/*
 * Checks the village2 SeasonalLandscape: its walk graph, view parts, life children, projector,
 * debug drawing of the graph and the wind model's play state. The second test serves a summer tree
 * zip from a local FileServer. A started ManualTask registered on FileTaskQueue holds the download
 * back, so the preload finishes with only a LandscapeStub in the season book. After the task is
 * done, the test checks that the tree ends at full alpha and that a season change does not redraw
 * the debug edges.
 */
package app.creature

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.file.FileTaskQueue
import rs.lib.mp.file.zip
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.runUntil
import rs.lib.mp.task.ManualTask
import server.FileServer
import text.TextField
import wind.WindModel
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.parts.LandscapeStub
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.startStage
import yo.lib.mp.gl.landscape.weatherRenderer
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeasonalLandscapeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun buildsTheVillageLaysOutItsProjectorShowsTheWalkGraphAndPlaysTheWind() {
        val landscape = village()
        val view = landscape.getView()
        val graph = checkNotNull(landscape.getWalkGraph())
        assertEquals(19, graph.getVertices().size)
        assertEquals(21, graph.getEdgeCount())
        // The view holds exactly two parts and the life part seven children, checked in order by
        // path.
        assertEquals(listOf("seasonBook", "foreground"), view.parts.children.map { it.path })
        assertEquals(listOf("ground", "fenceBack", "balloons", "mountains", "tree", "fenceFront", "pond"),
            landscape.life.children.map { it.path })

        // the projector: the view's middle less 130 vector units, the ground line at 740 vector units
        val scale = view.getVectorScale()
        val projector = view.getProjector()
        assertEquals(200f - 130 * scale, projector.toScreenX(0f, 300f), 0.01f)
        assertEquals(740 * scale, projector.toScreenY(0f, 300f), 0.01f)

        val actors = landscape.life.container.children.filterIsInstance<LandscapeActor>()
        // With debugEnabled each of the 21 edges and 19 vertices gets a debug actor. A node's
        // second child is a TextField holding the vertex id.
        assertEquals(21, actors.count { it.name == "debug_edge" })
        val nodes = actors.filter { it.name == "debug_node" }
        assertEquals(graph.getVertices().keys.sorted(), nodes.map { (it.children[1] as TextField).getText().toInt() }.sorted())
        // After 20 ms of frames the node for vertex 18 sits at its projected x, and at the
        // projected y of its depth with x 0.
        idle(20)
        val v18 = graph.getVertex(18)!!.getPosition()
        val node18 = nodes.single { (it.children[1] as TextField).getText() == "18" }
        assertEquals(projector.toScreenX(v18.x, v18.y), node18.getX(), 0.01f)
        assertEquals(projector.toScreenY(0f, v18.y), node18.getY(), 0.01f)

        // windModel is private, so it is read by reflection.
        val wind = SeasonalLandscape::class.java.getDeclaredField("windModel").apply { isAccessible = true }.get(landscape) as WindModel
        landscape.setPlay(true)
        idle(1000)
        // After a second of play the gust has moved away from 1.
        assertTrue(wind.gust != 1f)
        landscape.setPlay(false)
        assertFalse(wind.isPlay())
        landscape.setPlay(true)
        // Disposing while the wind plays freezes it: the gust does not change over the next
        // second.
        landscape.dispose()
        val gust = wind.gust
        idle(1000)
        assertEquals(gust, wind.gust)
    }

    @Test
    fun aSeasonTreeServedPastThePreloadTimeoutFadesInOverTheStubAndTheContentIsReadyOnce() {
        val tree = File("src/main/assets/landscape/village2/season/summer")
        File(tmp.root, "landscape/village2").mkdirs()
        // The server's landscape/village2/summer_1.zip holds the summer tree's image and data as
        // s.png and s.bin.
        File(tmp.root, "landscape/village2/summer_1.zip").writeBytes(
            zip("s.png" to File("$tree.png").readBytes(), "s.bin" to File("$tree.bin").readBytes()))
        val server = FileServer(tmp.root).start()
        AppdataServer.rootUrl = server.url
        val renderer = weatherRenderer()
        val stage = startStage(renderer)
        val landscape = SeasonalLandscape().apply { info = LandscapeInfo("village2"); debugEnabled = true }
        landscape.init(renderer)
        val book = landscape.getView().parts.children[0] as SpriteTreeSeasonBook
        book.setNativeLandscape(landscape, 1)
        // the download waits for a file task until the preload has timed out
        val fileTask = ManualTask().apply { start() }
        FileTaskQueue.register(fileTask)
        val preload = landscape.createPreloadTask().apply { start() }
        // 2010 ms of idle lets the preload finish while the file task still blocks the tree, so
        // the book shows only the stub.
        idle(2010)
        assertTrue(preload.isFinished())
        stage.addChild(landscape.getView())
        val dob = book.dob as DisplayObjectContainer
        assertTrue(dob.children.single() is LandscapeStub)

        fileTask.done()
        runUntil { landscape.life.isAttached }
        // After the life part is attached, 700 ms of idle leaves one child at alpha 1.
        idle(700)
        assertEquals(listOf(1f), dob.children.map { it.alpha })
        val edges = { landscape.life.container.children.count { it.name == "debug_edge" } }
        assertEquals(21, edges())
        // A season change followed by half a second of frames keeps the edge count at 21, so the
        // debug edges are not added twice.
        landscape.foreground.setSeason("winter")
        val end = System.currentTimeMillis() + 500
        runUntil { System.currentTimeMillis() > end }
        assertEquals(21, edges())
        // Stops the local file server that the test started.
        server.stop()
    }
}
