/*
 * Follows the lifecycle callbacks of nested probe parts in a landscape on the weather stage: a in
 * the landscape's parts, b inside a, and c added later. Each Probe writes its callbacks to log,
 * and take returns them joined and clears the log, so each assert sees only what the previous step
 * caused. Both preload tasks are ManualTasks finished by hand, and one of them fails.
 */
package yo.lib.mp.gl.landscape.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.RsError
import rs.lib.mp.pixi.runUntil
import rs.lib.mp.task.ManualTask
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.startStage
import yo.lib.mp.gl.landscape.testLandscape
import yo.lib.mp.gl.landscape.weatherRenderer

/**
 * The life of a landscape's parts on the weather stage.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeTest {
    private val log = ArrayList<String>()
    private val failing = ManualTask()
    private val loading = ManualTask()

    private inner class Probe(path: String, private val preload: ManualTask? = null) : LandscapePart(path) {
        override fun doInit() { log += "init $path" }
        override fun doCreatePreloadTask() = preload
        override fun doAttach() { log += "attach $path" }
        override fun doLayout() { log += "layout $path ${getView().getWidth()}" }
        override fun doPlay(play: Boolean) { log += "play $path $play" }
        override fun doLandscapeContextChange(delta: LandscapeContextDelta) { log += "season $path ${delta.season}" }
        override fun doDetach() { log += "detach $path" }
        override fun doDispose() { log += "dispose $path" }
    }

    private val a = Probe("a", failing)
    private val b = Probe("b", loading)
    private val landscape = testLandscape({ log += "ready" }) {
        parts.add(a)
        a.add(b)
    }
    private val renderer = weatherRenderer()

    private fun take() = log.joinToString().also { log.clear() }

    @Test
    fun partsLiveThroughInitPreloadAttachLayoutPlayContextDetachAndDispose() {
        landscape.init(renderer)
        assertEquals("init a, init b", take())
        // The landscape's preload succeeds even though part a's task ends with an error.
        val preload = landscape.createPreloadTask().also { it.start() }
        failing.errorFinish(RsError("error", "Error"))
        loading.done()
        assertTrue(preload.isSuccess())

        // the content is ready once the part loads begun before have finished
        landscape.onPartLoadStart()
        val stage = startStage(renderer)
        stage.addChild(landscape.getView())
        // Attach and layout run parent first, and each part is laid out at the stage width of 400
        // that startStage sets.
        assertEquals("attach a, layout a 400.0, attach b, layout b 400.0", take())
        landscape.onPartLoadFinish()
        assertEquals("ready", take())
        // b's display object is placed in a's container and named after its path.
        assertSame(a.container, b.dob!!.parent)
        assertEquals("b", b.dob!!.name)
        val c = Probe("c")
        // A part added to an attached tree is inited, attached and laid out at once.
        b.add(c)
        assertEquals("init c, attach c, layout c 400.0", take())

        renderer.surface.setSize(500, 800)
        // Layout after a resize comes on a later frame, so the test waits for three log lines.
        runUntil { log.size == 3 }
        assertEquals("layout a 500.0, layout b 500.0, layout c 500.0", take())
        landscape.setPlay(true)
        landscape.getContext().setSeasonId("winter")
        // Play and season changes both reach the parts parent first.
        assertEquals("play a true, play b true, play c true, season a true, season b true, season c true", take())

        stage.removeChild(landscape.getView())
        // Detach runs children first and clears b's display object.
        assertEquals("detach c, detach b, detach a", take())
        assertNull(b.dob)
        // The season changes while the parts are detached, and the next log holds only dispose
        // lines, children first, so detached parts get no context change.
        landscape.getContext().setSeasonId("summer")
        landscape.dispose()
        assertEquals("dispose c, dispose b, dispose a", take())
        assertTrue(landscape.getView().parts.children.isEmpty())
    }
}
