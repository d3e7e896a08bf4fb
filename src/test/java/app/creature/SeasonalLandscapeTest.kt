package app.creature

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import text.TextField
import wind.WindModel
import yo.lib.mp.gl.landscape.actor.LandscapeActor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeasonalLandscapeTest {
    @Test
    fun buildsTheVillageLaysOutItsProjectorShowsTheWalkGraphAndPlaysTheWind() {
        val landscape = village()
        val view = landscape.getView()
        val graph = checkNotNull(landscape.getWalkGraph())
        assertEquals(19, graph.getVertices().size)
        assertEquals(21, graph.getEdgeCount())
        assertEquals(listOf("seasonBook", "foreground"), view.parts.children.map { it.path })
        assertEquals(listOf("ground", "fenceBack", "balloons", "mountains", "tree", "fenceFront", "pond"),
            landscape.life.children.map { it.path })

        // the projector: the view's middle less 130 vector units, the ground line at 740 vector units
        val scale = view.getVectorScale()
        val projector = view.getProjector()
        assertEquals(200f - 130 * scale, projector.toScreenX(0f, 300f), 0.01f)
        assertEquals(740 * scale, projector.toScreenY(0f, 300f), 0.01f)

        val actors = landscape.life.container.children.filterIsInstance<LandscapeActor>()
        assertEquals(21, actors.count { it.name == "debug_edge" })
        val nodes = actors.filter { it.name == "debug_node" }
        assertEquals(graph.getVertices().keys.sorted(), nodes.map { (it.children[1] as TextField).getText().toInt() }.sorted())
        idle(20)
        val v18 = graph.getVertex(18)!!.getPosition()
        val node18 = nodes.single { (it.children[1] as TextField).getText() == "18" }
        assertEquals(projector.toScreenX(v18.x, v18.y), node18.getX(), 0.01f)
        assertEquals(projector.toScreenY(0f, v18.y), node18.getY(), 0.01f)

        val wind = SeasonalLandscape::class.java.getDeclaredField("windModel").apply { isAccessible = true }.get(landscape) as WindModel
        landscape.setPlay(true)
        idle(1000)
        assertTrue(wind.gust != 1f)
        landscape.setPlay(false)
        assertFalse(wind.isPlay())
        landscape.setPlay(true)
        landscape.dispose()
        val gust = wind.gust
        idle(1000)
        assertEquals(gust, wind.gust)
    }
}
