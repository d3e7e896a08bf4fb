/*
 * Drives a Spine-animated creature along the landscape walk graph with a queue of (type, argument)
 * command pairs. A subclass fills the queue in refillCommandQueue; entering STATE_ROAM pops the
 * next pair and executeCommand turns it into a state. In STATE_SPECIAL, doTick pushes the actor
 * toward the vertex named by the command until it passes the end of the segment, then calls
 * onCommandChanged and returns to ROAM, which pops the next command; STATE_WAIT counts down
 * milliseconds before doing the same. Movement is integrated as a damped velocity but stepped in
 * projected screen space and mapped back to world coordinates. The landscape must already hold a
 * walk graph when the script is constructed.
 */
package app.creature

import yo.lib.mp.gl.landscape.actor.LandscapeActor
import geom.Vector2
import geom.Vector3
import graph.WalkGraph
import math.MathUtil
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObjectContainer
import spine.AnimTrack
import spine.SpineObject
import core.AppLog
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min

abstract class WalkingCreatureActor(private val skeletonCreature: LandscapeActor, open val view: LandscapeView, val container: DisplayObjectContainer): ActorScript(skeletonCreature) {
    companion object {
        // Actor states
        const val STATE_SPECIAL = 1
        const val STATE_ROAM = 2
        const val STATE_WAIT = 3

        // Command types, the first value of a command pair
        const val CMD_SPECIAL = 0
        /**
         * The second value is the state to enter; for CMD_WAIT it is a duration in milliseconds,
         * for CMD_SPECIAL a walk graph vertex id.
         */
        const val CMD_SET_STATE = 1
        const val CMD_WAIT = 2
    }

    protected var stateArg = 0
    /**
     * Assigned only by advanceCommandQueue; STATE_SPECIAL reads it, so a command must have been
     * popped before that state is entered or ticked.
     */
    protected lateinit var currentCmd: Pair<Int, Int>
    private var waitTime: Long = 0
    /**
     * When true, doTick ties the animation speed to the current velocity.
     */
    protected var speedScaled = false
    protected lateinit var animTrack: AnimTrack

    /**
     * The cast throws if the actor's content is not a SpineObject.
     */
    protected val spineObject = actor.content as SpineObject
    protected var state = STATE_ROAM

    protected val walkGraph: WalkGraph
    /**
     * 1 picks the "walk_normal" fallback animation; any other value picks "walk_flip".
     */
    protected var direction = 1
    protected var currentAnim = ""
    protected var cmdQueue: MutableList<Pair<Int, Int>> = ArrayList()
    /**
     * Start point of the current segment, captured when STATE_SPECIAL begins; doTick measures
     * progress from it.
     */
    protected var targetPos = Vector2(0f)
    protected open val speedScale = 1f
    protected open var defaultAnim = "walk"
    protected var velocity = Vector2(0f)
    protected open val maxSpeed = 100f
    protected open val runThreshold = 50f
    protected open val walkSpeed = 35f
    protected open val turnSpeed = 20f
    protected open val animSpeedScale = 2f

    init {
        // Throws if the landscape has no walk graph yet.
        walkGraph = checkNotNull(view.getLandscape().getWalkGraph())
    }

    protected open fun setState(newState: Int, arg: Int = 0) {
        val prevState = state
        state = newState
        stateArg = arg
        when (state) {
            STATE_SPECIAL -> {
                if (currentCmd.first != CMD_SPECIAL) return
                targetPos = Vector2(actor.getWorldX(), actor.getWorldZ())
                val vertex = walkGraph.getVertex(currentCmd.second)
                val targetWs = vertex!!.getPosition()
                computeDisplacement(targetPos, targetWs)
                var animName = defaultAnim + "/default"
                var track = runBaseAnimation(animName)
                // Falls back to a direction-dependent walk clip when the default clip yields an
                // empty track.
                if (track.isEmpty()) {
                    animName = if (direction==1) "walk_normal" else "walk_flip"
                    runBaseAnimation(animName)
                }


                if (animTrack.isEmpty()) {
                    AppLog.log("[SEVERE] ScriptSpineObjects.setState() Can't find animation for walk")
                }
            }
            STATE_ROAM -> {
                advanceCommandQueue(prevState)
            }
        }
    }

    /**
     * Both points lie on the ground plane (height 0), so the result is their screen-space offset.
     */
    protected fun computeDisplacement(srcWS: Vector2, dstWS: Vector2): Vector2 {
        val srcVec = view.getProjector().project(Vector3(srcWS.getX(), 0f, srcWS.getY()))
        val dstVec = view.getProjector().project(Vector3(dstWS.getX(), 0f, dstWS.getY()))
        return dstVec.sub(srcVec)
    }

    /**
     * Resets state to the caller's previous value first, so the nested setState records that value
     * rather than STATE_ROAM as its prior state; pairs of any other type change nothing.
     */
    open fun executeCommand(cmd: Pair<Int, Int>, prevState: Int) {
        when (cmd.first) {
            CMD_SPECIAL -> {
                state = prevState
                setState(STATE_SPECIAL)
            }
            CMD_SET_STATE -> {
                state = prevState
                setState(cmd.second)
            }
            CMD_WAIT -> {
                state = prevState
                setState(STATE_WAIT)
                // Set after setState because entering STATE_WAIT does nothing else; doTick then
                // counts it down.
                waitTime = cmd.second.toLong()
            }

        }
    }

    protected open fun runBaseAnimation(name: String, loop: Boolean = true, restart: Boolean = false): AnimTrack {
        // Requesting the running clip without restart keeps the existing track and its time scale.
        if (name==currentAnim && restart==false) return animTrack
        animTrack = spineObject.startAnimation(0, name, loop, restart)
        animTrack.setMixDuration(getBlendTime(currentAnim, name))
        animTrack.setTimeScale(speedScale)
        currentAnim = name
        return animTrack
    }

    /**
     * Returns no blend by default; subclasses can return a mix duration per pair of clip names.
     */
    open fun getBlendTime(cur: String, next: String) = 0.0f

    protected fun applyForce(force: Vector2, damping: Float, dt: Float) {
        // Adds force·dt, then decays by e^(-dt·damping): with dt 0.016 and damping 2 velocity
        // keeps about 96.8% per tick.
        velocity = velocity.add(force.mul(dt)).mul(exp(-dt * damping))
        if (runThreshold > 1) velocity.limit(runThreshold)

        if (actor.getWorldX() > 10000) return
        if (velocity.lengthSquared() <= 1E-6f) return
        val posWS = Vector2(actor.getWorldX(), actor.getWorldZ())

        val next = posWS.add(velocity.mul(dt))
        val currentIso = worldToIso(posWS)
        val nextIso = worldToIso(next)
        val disp = nextIso.sub(currentIso)
        // Stops when the projected step is negligible so normalize never sees a zero vector.
        if (disp.lengthSquared() <= 1E-6f) return
        disp.normalize()

        // The clamp caps the blend at half, so with defaults 35 and 20 the base speed runs from 35
        // down to 27.5.
        val t = 2*disp.angle() / PI.toFloat()
        val s1 = MathUtil.clamp(t, 0f, 0.5f)
        var speed = MathUtil.lerp(walkSpeed, turnSpeed, s1) * view.getProjector().scaleAt(posWS.getY())
        // Scales by the velocity's share of runThreshold and by depth via scaleAt, so slower or
        // farther creatures step less per tick.
        speed *= velocity.length() / runThreshold
        speed *= speedScale
        val offset = isoToWorld(currentIso.add(disp.mul(dt).mul(speed)))
        actor.setWorldX(offset.getX())
        actor.setWorldZ(offset.getZ())
        // Throws if the step produced a non-finite position.
        check(actor.getWorldX().isFinite())
        check(actor.getWorldZ().isFinite())
    }

    /**
     * Takes depth from the screen Y, then unprojects X and Y at that depth; the depth is the third
     * component, which applyForce writes to world Z.
     */
    fun isoToWorld(posIS: Vector2): Vector3 {
        val h = view.getProjector().screenYToZ(posIS.getY())
        val wx = view.getProjector().unprojectX(posIS.getX(), h)
        val wz = view.getProjector().unprojectY(posIS.getY(), h)
        return Vector3(wx, wz, h)
    }

    fun worldToIso(posWS: Vector2): Vector2 {
        val posLocal = Vector3(posWS.getX(), 0f, posWS.getY())
        val posIso = view.getProjector().project(posLocal)
        return posIso
    }

    override fun doStart() {
        super.doStart()
        spineObject.setPlaying(true)
        spineObject.getAnimationState().setTimeScale(1f)
        actor.vx = 0f
        actor.setInteractive(true)
        actor.setZOrderUpdateEnabled(true)
        direction = 1
        setState(STATE_ROAM)
    }

    override fun doTick(deltaMs: Long) {
        // Converts milliseconds to seconds: a 16 ms tick gives 0.016.
        val dt = 1E-3f * deltaMs
        when (state) {
            STATE_SPECIAL -> {
                if (currentCmd.first != CMD_SPECIAL) return
                val pos = Vector2(actor.getWorldX(), actor.getWorldZ())
                val vert = walkGraph.getVertex(currentCmd.second)
                val dst = vert!!.getPosition()
                val disp = dst.sub(targetPos)
                val p1 = pos.sub(targetPos)
                // Target is reached once the projection onto the path segment passes its end
                val projDisp = disp.dot(p1) / disp.dot(disp)
                // The zero-length test is needed because a zero segment makes the ratio NaN, which
                // never satisfies the first comparison.
                if (projDisp >= 1 || disp.lengthSquared() < 1E-6f) {
                    onCommandChanged(currentCmd.second)
                    setState(STATE_ROAM)
                } else {
                    val dir = dst.sub(pos).normalized()
                    // The steering force always has magnitude maxSpeed; animSpeedScale doubles as
                    // its damping.
                    val force = dir.mul(maxSpeed)
                    applyForce(force, animSpeedScale, dt)
                    if (speedScaled) {
                        // With animSpeedScale 2, speed 40 and maxSpeed 100 the time scale is
                        // 1.25·2·40/100 = 1.0, clamped to [0, 1].
                        var s = 1.25f * animSpeedScale * velocity.length() / maxSpeed
                        s = MathUtil.clamp01(s)
                        animTrack.setTimeScale(s)
                    }
                }
            }
            STATE_WAIT -> {
                // Each tick counts down at most 50 ms, so long frames stretch the wait in
                // wall-clock time.
                waitTime -= min(50L, deltaMs)
                if (waitTime <= 0) {
                    setState(STATE_ROAM)
                }
            }
        }
    }



    /**
     * Subclasses append command pairs; if the queue is still empty afterwards, no command runs and
     * the state stays as set.
     */
    abstract fun refillCommandQueue()
    protected fun advanceCommandQueue(prevState: Int) {
        if (cmdQueue.isEmpty()) {
            refillCommandQueue()
            if (cmdQueue.isEmpty()) return
        }
        currentCmd = cmdQueue[0]
        cmdQueue.removeFirst()
        executeCommand(currentCmd, prevState)
    }

    /**
     * Called with the reached vertex id before the next command is popped.
     */
    open protected fun onCommandChanged(vertexId: Int) {

    }
}
