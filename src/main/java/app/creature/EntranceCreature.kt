/*
 * Drives a walking creature through a scripted entrance, then through a queue of custom behaviours
 * layered on the base actor's state machine. In both setState and doTick, codes below 1000 go to
 * the base class. Codes from 1000 up are handled here: setState starts an animation and resets
 * timers, and doTick moves the actor each frame and returns to STATE_ROAM when the animation or
 * scripted time ends. doStart places the creature at walk-graph vertex 10 and queues the entrance
 * states 1002, 1003 and 1004. refillCommandQueue later appends a randomly chosen sequence.
 */
package app.creature

import spine.AnimTrack
import geom.Vector2
import math.MathUtil
import core.Platform
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.pow

class EntranceCreature(skelCreature: LandscapeActor, view: LandscapeView, container: DisplayObjectContainer) : WalkingCreatureActor(skelCreature, view, container) {
    private var elapsedTime = 0f
    private var duration = 0f
    private var startPosition = Vector2(0f)
    /**
     * Entrance destination in world x/z; it is converted with worldToIso wherever it is used.
     */
    private val homePosition = Vector2(-261f, 390f)

    private var lastPosition = Vector2(0f)

    private val scaleZ = 1f

    private val scaleY = 1f

    private val scaleX = 1f

    /**
     * Backs maxSpeed. It starts at 100 and becomes targetSpeed (220) once state 1006 runs, so the
     * forces in states 1000, 1005 and 1006 aim higher after that.
     */
    private var runSpeed = 100f
    private var targetSpeed = 220f
    /**
     * turnSpeed, walkSpeed and runThreshold all read fixed 1f fields.
     */
    override val turnSpeed: Float
        get() {
            return scaleX
        }
    override val walkSpeed: Float
        get() {
            return scaleY
        }
    override val animSpeedScale: Float
        get() {
            return 2f
        }
    override val runThreshold: Float
        get() {
            return scaleZ
        }

    protected fun setRunSpeed(v: Float) {
        runSpeed = v
    }

    override fun setState(command: Int, arg: Int) {
        if (command < 1000) {
            super.setState(command, arg)
            return
        }
        // Codes from 1000 up are stored directly, and each branch resets the timers its doTick
        // branch reads.
        state = command
        stateArg = arg
        when (state) {
            1000 -> {
                runBaseAnimation("walk/turn", false)
                elapsedTime = 0f
                // duration holds the full turn length, so doTick can derive elapsed time as
                // duration minus the time left.
                duration = animTrack.timeLeft()
            }
            1002 -> {
                elapsedTime = 0f
                // duration restarts at zero and playScript adds each track's length. After this
                // block it is the sum of sixteen scripted animations: 1 start, 5 run, 1 end, 8
                // walking and 1 turn.
                duration = elapsedTime
                playScript("entrance_script/start_run", 0)
                for (i in 0 until 5) {
                    playScript("entrance_script/run", 0)
                }
                playScript("entrance_script/end_run", 0)
                for (i in 0 until 8) {
                    playScript("entrance_script/walking", 0)
                }
                playScript("entrance_script/turn_walking_start", 0)
                val point = walkGraph.getVertex(10)
                if (point == null) throw IllegalStateException("Required value was null.")
                startPosition = worldToIso(point.getPosition())
                // A constant iso velocity covering start to home in the scaled duration; for
                // example, a 300-unit gap over 6 s at speedScale 1 gives 50 units/s. doTick only
                // applies it after progress passes 0.9.
                velocity = worldToIso(homePosition).sub(startPosition).divide(duration / speedScale)
            }
            1003 -> {
                elapsedTime = 0f
                duration = elapsedTime
                playScript("entrance_script/turn_walking_passive_movement", 1)
            }
            1004 -> {
                elapsedTime = 0f
                duration = elapsedTime
                // Starts from wherever the entrance run left the actor, so the blend toward vertex
                // 0 begins without a jump.
                startPosition = worldToIso(Vector2(actor.getWorldX(), actor.getWorldZ()))
                playScript("entrance_script/turn_walking_end", 2)
                playScript("entrance_script/turn_start_run_profile", 2)
            }
            1005 -> runBaseAnimation("run/end", false, true)
            1006 -> {
                defaultAnim = "run"
                setRunSpeed(targetSpeed)
                runBaseAnimation("run/start", false, true)
            }
            1007 -> runBaseAnimation("jump/default", false, true)
            1008 -> runBaseAnimation("idle/peeing", false, true)
            1009 -> runBaseAnimation("idle/seat", false, true)
            1010 -> runBaseAnimation("idle/scratching_behind_the_ear", false, true)
            1011 -> {
                // Clears leftover drift before getting up, and doTick keeps pulling toward zero.
                velocity = Vector2(0f)
                runBaseAnimation("idle/getting_up", false, true)
            }
        }
    }

    /**
     * Each refill seeds a fresh Random from Platform.randomSeed() and picks one of three openings
     * with equal odds. It then always adds two 1000 turns separated by Pair(0, 0). With one chance
     * in two, it also inserts a sit, scratch, Pair(2, 900) and getting-up sequence.
     */
    override fun refillCommandQueue() {
        val data = Random(Platform.randomSeed())
        when (data.nextInt(3)) {
            0 -> {
                cmdQueue.add(Pair(1, 1007))
                cmdQueue.add(Pair(1, 1005))
            }
            1 -> {
                cmdQueue.add(Pair(1, 1005))
                cmdQueue.add(Pair(1, 1008))
            }
            2 -> {
                cmdQueue.add(Pair(1, 1005))
                cmdQueue.add(Pair(0, 23))
                cmdQueue.add(Pair(1, 1009))
                cmdQueue.add(Pair(1, 1010))
                cmdQueue.add(Pair(1, 1011))
            }
        }
        cmdQueue.add(Pair(0, 1))
        cmdQueue.add(Pair(1, 1000))
        cmdQueue.add(Pair(0, 0))
        cmdQueue.add(Pair(1, 1000))
        if (data.nextInt(2) == 0) {
            cmdQueue.add(Pair(0, 23))
            cmdQueue.add(Pair(1, 1009))
            cmdQueue.add(Pair(1, 1010))
            cmdQueue.add(Pair(2, 900))
            cmdQueue.add(Pair(1, 1011))
        }
        // Always finishes by switching to running (1006), followed by pairs with second values 1,
        // 21 and 22. onCommandChanged finishes the creature on 22.
        cmdQueue.add(Pair(1, 1006))
        cmdQueue.add(Pair(0, 1))
        cmdQueue.add(Pair(0, 21))
        cmdQueue.add(Pair(0, 22))
    }

    override val maxSpeed: Float
        get() {
            return runSpeed
        }

    override fun getBlendTime(cur: String, next: String): Float {
        return when {
            cur == "walk/default" && next == "walk/turn" -> {
                0.0f
            }
            else -> {
                0.0f
            }
        }
    }

    override fun onCommandChanged(vertexId: Int) {
        if (vertexId == 22) {
            finish()
        }
    }

    // Plays the animation and adds its length to the scripted duration
    fun playScript(name: String, index: Int): AnimTrack {
        // duration accumulates rather than resets, so callers zero it before a run of playScript
        // calls, as states 1002, 1003 and 1004 do.
        val a = runBaseAnimation(name, false, true)
        duration += a.timeLeft()
        return a
    }

    override fun doStart() {
        // Vertex 10 must exist; a missing vertex throws before any state is changed.
        val point = walkGraph.getVertex(10)
        if (point == null) throw IllegalStateException("Required value was null.")
        val pos = point.getPosition()
        actor.setWorldX(pos.x)
        actor.setWorldZ(pos.y + 2f)
        speedScaled = true
        spineObject.tracks.clear()
        spineObject.getSkeleton().setSkin("")
        // The queue is replaced rather than appended, so every start plays the entrance. Pair(2,
        // 100) comes first, then states 1002, 1003 and 1004, all queued before super.doStart().
        cmdQueue.clear()
        cmdQueue.add(Pair(2, 100))
        cmdQueue.add(Pair(1, 1002))
        cmdQueue.add(Pair(1, 1003))
        cmdQueue.add(Pair(1, 1004))
        super.doStart()
    }

    override fun doTick(deltaMs: Long) {
        if (state < 1000) {
            super.doTick(deltaMs)
            return
        }
        val dtSec = deltaMs * 0.001f
        when (state) {
            1000 -> {
                // Progress a runs from 0 to 1 over the turn, and dir is -1 when direction is 2.
                // The force rotates by 180·a·dir degrees, and its x is scaled by 0.16, or by 2.56
                // while a is in [0.5, 0.85). For example, at a = 0.6 with dir 1, (maxSpeed, 0) is
                // turned 108 degrees and then scaled by (2.56, 0.36).
                elapsedTime = duration - animTrack.timeLeft()
                val dir = (if (direction == 2) -1 else 1).toFloat()
                val a = MathUtil.clamp01(elapsedTime / duration)
                val gate = if (a >= 0.5f && a < 0.85f) 1f else 0f
                applyForce(Vector2(dir * maxSpeed, 0.0f).rotate(180f * a * dir).scale(Vector2(0.16f * (gate * 15f + 1f), 0.36f)), 4f, dtSec)
                if (animTrack.isComplete()) {
                    // When the turn ends, direction flips between 1 and 2, and the skeleton's X
                    // scale mirrors it: -1 unless direction is 1.
                    direction = if (direction == 2) 1 else 2
                    spineObject.getSkeleton().setScaleX((if (direction != 1) -1 else 1).toFloat()) // flip X
                    setState(STATE_ROAM)
                }
            }
            1002 -> {
                elapsedTime += dtSec
                // Progress is scaled by speedScale, matching the velocity derived in setState.
                val a = MathUtil.clamp01(elapsedTime * speedScale / duration)
                val targetPoint = worldToIso(homePosition)
                val end = targetPoint
                if (a > 0.9f) {
                    // near the end, coast on a decaying velocity
                    velocity = velocity.mul(Math.exp((-2f * dtSec).toDouble()).toFloat())
                    val tmp = velocity.mul(dtSec)
                    val point = worldToIso(Vector2(actor.getWorldX(), actor.getWorldZ())).add(tmp)
                    val pos = isoToWorld(point).copy()
                    actor.setWorldX(pos.x)
                    actor.setWorldZ(pos.z)
                } else {
                    // Below 0.9, position blends from startPosition to home, with x eased by a^1.9
                    // and y by a^2. At a = 0.5, x has covered about 27% and y 25%, which curves
                    // the path slightly.
                    val p = Vector2(
                            MathUtil.lerp(startPosition.x, end.x, a.pow(1.9f)),
                            MathUtil.lerp(startPosition.y, end.y, a * a)
                    )
                    val pos = isoToWorld(p).copy()
                    actor.setWorldX(pos.x)
                    actor.setWorldZ(pos.z)
                }
                // Because a is clamped, this fires on the first frame the scaled time reaches
                // duration.
                if (a >= 1) {
                    setState(STATE_ROAM)
                }
            }
            1003 -> {
                elapsedTime += dtSec
                val a = MathUtil.clamp01(elapsedTime * speedScale / duration)
                if (a >= 1) {
                    setState(STATE_ROAM)
                }
            }
            1004 -> {
                elapsedTime += dtSec
                val a = MathUtil.clamp01(elapsedTime * speedScale / duration)
                // Vertex 0 is looked up each frame and is required. The same easing as in state
                // 1002 carries the actor from its starting spot to it.
                val point = walkGraph.getVertex(0)
                if (point == null) throw IllegalStateException("Required value was null.")
                val end = worldToIso(point.getPosition())
                val p = Vector2(
                        MathUtil.lerp(startPosition.x, end.x, a.pow(1.9f)),
                        MathUtil.lerp(startPosition.y, end.y, a * a)
                )
                val pos = isoToWorld(p).copy()
                actor.setWorldX(pos.x)
                actor.setWorldZ(pos.z)
                if (a >= 1) {
                    setState(STATE_ROAM)
                    // Assigned after the state change, giving the roam a starting velocity of
                    // (140, 0).
                    velocity = Vector2(140f, 0.0f)
                }
            }
            1005 -> {
                // States 1005 to 1007 steer toward a fixed target with applyForce; 1005 passes 4,
                // where running and jumping pass 2.
                applyForce(Vector2(maxSpeed, 0.0f), 4f, dtSec)
                if (animTrack.isComplete()) {
                    setState(STATE_ROAM)
                }
            }
            1006 -> {
                applyForce(Vector2(maxSpeed, 0.0f), 2f, dtSec)
                if (animTrack.isComplete()) {
                    setState(STATE_ROAM)
                }
            }
            1007 -> {
                applyForce(Vector2(200f, 0.0f), 2f, dtSec)
                if (animTrack.isComplete()) {
                    setState(STATE_ROAM)
                }
            }
            1008 -> {
                if (animTrack.isComplete()) {
                    setState(STATE_ROAM)
                }
            }
            1009 -> {
                // The sit, scratch and getting-up states push toward zero velocity, so the
                // creature settles while the animation plays.
                applyForce(Vector2(0f), 4f, dtSec)
                if (animTrack.isComplete()) {
                    setState(STATE_ROAM)
                }
            }
            1010 -> {
                applyForce(Vector2(0f), 4f, dtSec)
                if (animTrack.isComplete()) {
                    setState(STATE_ROAM)
                }
            }
            1011 -> {
                applyForce(Vector2(0f), 4f, dtSec)
                if (animTrack.isComplete()) {
                    setState(STATE_ROAM)
                }
            }
        }
    }

    companion object {

    }
}
