/*
 * Runs the village's creatures under Robolectric, advancing the main Looper so that stage frames
 * tick their scripts. Played records which animation each actor's skeleton plays on track 0 and
 * where the actor is on every frame. The tests match these records against animation sequences and
 * walk graph vertices. Walker is a WalkingCreatureActor fed a fixed command list, so a test can
 * tick it directly and push it with forces. The tests cover taps and buttons switching scripts,
 * the fisherman's and village man's routes, the dog's entrance run and the walker's arrival,
 * waiting and speed rules.
 */
package app.creature

import android.os.SystemClock
import app.landscape.WeatherStage
import app.creature.WalkingCreatureActor.Companion.STATE_ROAM
import app.creature.WalkingCreatureActor.Companion.STATE_SPECIAL
import app.creature.WalkingCreatureActor.Companion.STATE_WAIT
import geom.Vector2
import kotlin.math.exp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameGlEvent
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.PointerEvent
import spine.AnimTrack
import spine.SpineObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The village's creatures on the weather stage, their scripts ticked by the frames as time goes by.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VillageCreaturesTest {
    /**
     * The animations that [actor]'s skeleton plays in turn, and its world position on every frame.
     */
    private class Played(private val actor: LandscapeActor) {
        /**
         * One animation start: its name, uptime in ms, the spine's alpha, the skeleton's x scale
         * and the actor's world x and z.
         */
        class Start(val name: String, val time: Long, val alpha: Float, val scaleX: Float, val at: Vector2)

        val starts = ArrayList<Start>()
        val path = ArrayList<Pair<String, Vector2>>()
        private var track: AnimTrack? = null

        init {
            // The listener is added to the stage's frame events and never removed, so it records
            // for the rest of the test.
            WeatherStage.getInstance().frameEvents.add(EventListener<FrameGlEvent> {
                val spine = actor.content as SpineObject
                val current = spine.getAnimationState().getCurrent(0)
                val at = Vector2(actor.getWorldX(), actor.getWorldZ())
                // A start is recorded only when track 0's entry object changes. Repeated frames of
                // one entry add nothing, while a new entry for the same animation adds another
                // start.
                if (current != null && current !== track) {
                    track = current
                    starts += Start(current.getAnimationName()!!, SystemClock.uptimeMillis(), spine.alpha, spine.getSkeleton().getScaleX(), at)
                }
                // path gains one entry per frame while any animation plays on track 0.
                if (current != null) path += current.getAnimationName()!! to at
            })
        }

        /**
         * The start names joined by spaces, so tests can match sequences as text or by regex.
         */
        val names get() = starts.joinToString(" ") { it.name }

        fun first(name: String) = starts.first { it.name == name }

        fun last(name: String) = starts.last { it.name == name }
    }

    /**
     * Walks [commands] once; the test ticks and pushes it.
     */
    private class Walker(actor: LandscapeActor, view: LandscapeView, container: DisplayObjectContainer, private val commands: MutableList<Pair<Int, Int>>) :
        WalkingCreatureActor(actor, view, container) {
        /**
         * Vertex ids passed to onCommandChanged, in the order they arrived.
         */
        val arrived = ArrayList<Int>()
        val currentState get() = state
        val speed get() = velocity

        /**
         * Hands over the command list once; every later refill adds nothing.
         */
        override fun refillCommandQueue() {
            cmdQueue.addAll(commands)
            commands.clear()
        }

        override fun onCommandChanged(vertexId: Int) {
            arrived += vertexId
        }

        fun advance(ms: Long) = doTick(ms)

        fun push(force: Vector2, damping: Float, dt: Float) = applyForce(force, damping, dt)
    }

    private fun idleUntil(limitMs: Long, condition: () -> Boolean) {
        var time = 0L
        // Idles in 100 ms steps up to limitMs of Looper time, then fails unless the condition
        // holds.
        while (!condition() && time < limitMs) {
            idle(100)
            time += 100
        }
        assertTrue(condition())
    }

    private fun tap(dob: DisplayObject) {
        // The centre of dob is mapped to stage coordinates, then a pointer down and up are sent
        // there.
        val p = dob.localToGlobal(Point(dob.getWidth() / 2, dob.getHeight() / 2), Point())
        WeatherStage.getInstance().handleRsEvent(PointerEvent(PointerEvent.DOWN, p.x, p.y), 0)
        WeatherStage.getInstance().handleRsEvent(PointerEvent(PointerEvent.UP, p.x, p.y), 0)
    }

    private fun distance(p: Vector2, a: Vector2, b: Vector2): Float {
        val ab = b.sub(a)
        // Distance from p to segment ab, where t is p's projection on ab clamped to 0..1. For
        // example, p (5, 3) with a (0, 0) and b (10, 0) gives t 0.5 and distance 3.
        val t = (p.sub(a).dot(ab) / ab.dot(ab)).coerceIn(0f, 1f)
        return p.sub(a.add(ab.mul(t))).length()
    }

    private fun SeasonalLandscape.vertex(id: Int) = getWalkGraph()!!.getVertex(id)!!.getPosition()

    @Test
    fun villagePlacesItsCreaturesAndStartsTheirScriptsFromTapsUntilDetached() {
        val landscape = village()
        val life = landscape.life
        val container = life.container
        fun skeleton(name: String) = ((container.getChildByName(name) as LandscapeActor).content as SpineObject).getSkeleton()
        assertEquals("landscape/village2/door.skel", skeleton("door").data.path)
        assertEquals("landscape/village2/dog/dog.skel", skeleton("dog").data.path)
        // the old man's two skeletons: the fisherman's is shown at once
        assertEquals("landscape/village2/fisherman.skel", skeleton("oldman").data.path)
        assertNotNull(container.getChildByNameOrNull("ball"))
        // The scripts the village starts with: the dog's entrance and the old man as fisherman.
        val entrance = life.dogActor.script as EntranceCreature
        val fisherman = life.oldmanActor.script as FishermanActor

        // out of the door and fishing, the old man changes his clothes at each tap
        idle(5000)
        // Six taps run through five skins, so the sixth wraps back to the first.
        val skins = (1..6).map {
            tap((life.oldmanActor.content as SpineObject).children[0])
            life.oldman.getSkeleton().getSkin()
        }
        assertEquals(listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "holiday"), skins)
        val buttons = container.getChildByName("buttons") as DisplayObjectContainer
        // The house button ends the fisherman script and starts a VillageManActor. The fish button
        // brings a FishermanActor back, and the dog button restarts the entrance with a new script
        // object.
        tap(buttons.getChildByName("house"))
        assertTrue(fisherman.isFinished)
        assertTrue(life.oldmanActor.script is VillageManActor)
        tap(buttons.getChildByName("fish"))
        assertTrue(life.oldmanActor.script is FishermanActor)
        tap(buttons.getChildByName("dog"))
        assertTrue(entrance.isFinished)
        assertNotSame(entrance, life.dogActor.script as EntranceCreature)

        // Removing the view from the stage disposes the life container.
        WeatherStage.getInstance().removeChild(landscape.getView())
        assertTrue(container.isDisposed())
    }

    @Test
    fun fishermanGoesToTheBoatSitsAndComesHomeAgain() {
        val landscape = village()
        val played = Played(landscape.life.oldmanActor)
        // Waits up to two minutes of Looper time, until he has gone in, come out again and started
        // walking.
        idleUntil(120_000) { played.names.contains("home_in home_out walk_flip") }

        val sitting = "(fishing_(idle|idle_sleep|success|fail) ){1,5}"
        // The sitting part allows one to five fishing animations between fishing_start and
        // fishing_finish; the match must end at the latest walk_flip.
        assertTrue(played.names, Regex("home_out walk_flip walk_flip fishing_start $sitting" +
            "fishing_finish walk_normal home_in home_out walk_flip$").containsMatchIn(played.names))
        // out of the door faded in, along the edges 2-3-18, in again faded out
        assertEquals(0f, played.first("home_out").alpha)
        assertEquals(1f, played.first("walk_flip").alpha)
        val v2 = landscape.vertex(2)
        val v3 = landscape.vertex(3)
        val v18 = landscape.vertex(18)
        // Every position recorded during walk_flip must lie within 5 units of segment 2-3 or
        // segment 3-18.
        val walk = played.path.filter { it.first == "walk_flip" }.map { it.second }
        // the turn at 3 cuts the corner a little
        assertTrue(walk.all { minOf(distance(it, v2, v3), distance(it, v3, v18)) < 5f })
        assertTrue(played.first("fishing_start").at.sub(v18).length() < 3f)
        assertTrue(played.last("home_in").at.sub(v2).length() < 3f)
        assertEquals(0f, played.last("home_out").alpha, 0.01f)
        // home_in takes 6.5 s at 1.3 times the speed, then the wait
        assertEquals(5000 + 15000f, (played.last("home_out").time - played.last("home_in").time).toFloat(), 60f)
    }

    @Test
    fun villageManWalksHisRouteTurningAndGoesHome() {
        val landscape = village()
        val life = landscape.life
        val played = Played(life.oldmanActor)
        // Replaces the fisherman script with a village man script started by hand.
        life.oldmanActor.runScript(VillageManActor(life.oldmanActor, landscape.getView(), life.container))
        idleUntil(120_000) { played.names.endsWith("home_out") && played.names.contains("home_in") }

        assertTrue(played.names, played.names.startsWith("walk/walk home_out rotation/rotation"))
        val walks = played.starts.map { it.name }.filter { it.startsWith("walk/") }.toSet()
        assertTrue(walks.toString(), walks.containsAll(listOf("walk/walk", "walk/walk_back", "walk/walk_face")))
        // from the door, the route's vertices in order, then home; he faces the way he walks
        val route = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2)
        // Each recorded position is mapped to its nearest route vertex, and the fold drops
        // repeats. The visited order, starting at vertex 2, must then equal the route.
        val nearest = played.path.map { (_, at) -> route.minBy { at.sub(landscape.vertex(it)).length() } }
        assertEquals(listOf(2) + route, nearest.fold(listOf<Int>()) { list, id -> if (list.lastOrNull() == id) list else list + id })
        // Skipping the first three starts, the later walk animations have x scales 1, 1, -1, -1,
        // 1; -1 is a mirrored skeleton.
        assertEquals(listOf(1f, 1f, -1f, -1f, 1f), played.starts.drop(3).filter { it.name.startsWith("walk/") }.map { it.scaleX })
        assertTrue(played.last("home_in").at.sub(landscape.vertex(2)).length() < 3f)
        assertEquals(0f, played.last("home_out").alpha, 0.01f)
    }

    @Test
    fun dogRunsInTurnsCoastsAndRunsOffUntilCommand22() {
        val landscape = village(debug = false)
        val life = landscape.life
        // With debug off the village adds no ball.
        assertNull(life.container.getChildByNameOrNull("ball"))
        val dog = life.dogActor
        val played = Played(dog)
        val entrance = EntranceCreature(dog, landscape.getView(), life.container)
        dog.runScript(entrance)
        // Starting the entrance by hand puts the dog at world (-220, 682).
        assertEquals(-220f, dog.getWorldX())
        assertEquals(682f, dog.getWorldZ())
        idleUntil(120_000) { entrance.isFinished }

        // The expected opening run: start, five runs, end, eight walking loops, then the four turn
        // animations, all under entrance_script/.
        val run = listOf("start_run") + List(5) { "run" } + "end_run" + List(8) { "walking" } +
            listOf("turn_walking_start", "turn_walking_passive_movement", "turn_walking_end", "turn_start_run_profile")
        assertTrue(played.names, played.names.startsWith(run.joinToString(" ") { "entrance_script/$it" }))
        // Later come two walk turns, and the starts end with run/start then run/default.
        assertTrue(played.names, Regex("walk/turn .*walk/turn .*run/start run/default$").containsMatchIn(played.names))
        // it coasts to a stop near home, the turn's leg ends at vertex 0, the last run at vertex 22
        val home = Vector2(-261f, 390f)
        val coast = played.first("entrance_script/turn_walking_passive_movement").at
        assertTrue(coast.toString(), coast.sub(home).length() < 30f && coast.y < 430f)
        // The start right after turn_start_run_profile is taken within 1 unit of vertex 0.
        val turned = played.starts[played.starts.indexOf(played.first("entrance_script/turn_start_run_profile")) + 1].at
        assertTrue(turned.sub(landscape.vertex(0)).length() < 1f)
        val end = Vector2(dog.getWorldX(), dog.getWorldZ())
        assertTrue(end.toString(), end.sub(landscape.vertex(22)).length() < 10f)
        // One more second of idle leaves the dog exactly where it stopped.
        idle(1000)
        assertEquals(end.toString(), Vector2(dog.getWorldX(), dog.getWorldZ()).toString())
    }

    @Test
    fun walkerArrivesByProjectionCapsWaitsStaysOnAnEmptyRefillAndDampsAndScalesItsSpeed() {
        val landscape = village()
        val dog = landscape.life.dogActor
        val v23 = landscape.vertex(23)
        // The dog starts 100 units left of vertex 23, at the same depth.
        dog.setWorldX(v23.x - 100f)
        dog.setWorldZ(v23.y)
        val walker = Walker(dog, landscape.getView(), landscape.life.container, mutableListOf(2 to 120, 0 to 23))
        dog.runScript(walker)
        // a long frame counts 50 ms of the wait
        walker.advance(1000)
        walker.advance(1000)
        // Two long frames leave it in STATE_WAIT; the third ends the wait and moves it to
        // STATE_SPECIAL.
        assertEquals(STATE_WAIT, walker.currentState)
        walker.advance(1000)
        assertEquals(STATE_SPECIAL, walker.currentState)
        // far to the side of the way, the walker is there once it has passed the vertex along the way
        dog.setWorldX(v23.x - 1f)
        dog.setWorldZ(v23.y + 40f)
        // One unit before vertex 23's x and 40 units off in z gives no arrival. Moving x to 1 unit
        // past counts as arriving, though the dog is still 40 units away.
        walker.advance(0)
        assertEquals(emptyList<Int>(), walker.arrived)
        dog.setWorldX(v23.x + 1f)
        walker.advance(0)
        assertEquals(listOf(23), walker.arrived)
        // the refill gives nothing more: the walker stays roaming
        walker.advance(16)
        assertEquals(STATE_ROAM, walker.currentState)

        // a step of the capped speed covers the same ground near and far: the screen speed follows the depth
        fun step(z: Float): Float {
            dog.setWorldX(0f)
            dog.setWorldZ(z)
            walker.push(Vector2(1000f, 0f), 0f, 0.1f)
            return dog.getWorldX()
        }
        // A 1000-unit force over 0.1 s moves the dog 3.5 units at both depth 300 and depth 600.
        assertEquals(3.5f, step(300f), 0.01f)
        assertEquals(3.5f, step(600f), 0.01f)
        // With zero force, damping 2 over 0.05 s scales the speed by exp(-2·0.05) = exp(-0.1). The
        // expected value takes it from 50 to about 45.24.
        walker.push(Vector2(0f), 2f, 0.05f)
        assertEquals(50f * exp(-0.1f), walker.speed.length(), 0.01f)
    }
}
