/*
 * Drives a Spine-animated landscape character through a queue of (kind, argument) commands:
 * walking to walk-graph vertices, waiting, stretching, entering or leaving home, and swapping
 * skeletons. setState enters a numbered state and starts its animation. doTick polls each frame to
 * move the actor or to notice that a clip has completed. State 4 pulls the next command through
 * startNextCommand, which asks the subclass's fillCommandQueue when the queue is empty. Walking
 * builds up velocity in world space, turns each step into projected screen space so it can be
 * scaled to the walk clip's pace and the perspective, then maps it back to world coordinates. Walk
 * clips are picked from the screen-space heading and whether the target lies in front, with
 * transition or rotation clips between headings and a skeleton X flip for facing.
 */
package app.creature

import geom.Vector3
import geom.Vector2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import math.MathUtil
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEvent
import spine.AnimTrack
import spine.SpineObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class SpineWalkerActor(
    private val obj: LandscapeActor,
    private val view: LandscapeView,
    private val container: DisplayObjectContainer,
) : ActorScript(obj) {

    companion object {
        /**
         * With these three constants, the home_in fade progress in doTick is (trackTime -
         * 5.4333334) / 1, so alpha reaches 0 at track time 6.4333334.
         */
        private const val HOME_IN_START_TIME = 6.4333334f
        private const val HOME_OUT_DURATION = 1.0f
        private const val HOME_IN_DURATION = 1.0f
    }

    /**
     * The cast throws at construction if the actor's content is not a SpineObject.
     */
    protected val spineActor = actor.content as SpineObject
    private var state = 4
    /**
     * Construction fails if the landscape has no walk graph.
     */
    protected val routeData = view.getLandscape().getWalkGraph()
        ?: throw IllegalStateException("Required value was null.")
    /**
     * Phase 1 or 2 selects facing; wherever scaleX is set, it is -1 when phase is not 1.
     */
    private var phase = 1
    private var moveMode = 4
    /**
     * Name of the clip last started through runBaseAnimation or as a rotation; runBaseAnimation
     * skips a restart when the name matches.
     */
    private var currentAnim = ""
    /**
     * FIFO of (kind, argument); startNextCommand consumes it from the front.
     */
    protected val commandQueue: MutableList<Pair<Int, Int>> = ArrayList()

    // physics
    private var velocity = Vector2(0f)
    /**
     * World position recorded on entering state 1; it is the origin of the current leg.
     */
    private var lastPosition = Vector2(0f)

    private val animSpeed = 1.3f
    private val speedScale = 1.0f
    protected lateinit var animTrack: AnimTrack
    /**
     * Assigned only by startNextCommand, so it must have run before state 1 is entered or ticked.
     */
    private lateinit var currentCmd: Pair<Int, Int>

    /**
     * Set by command kind 5 and counted down in state 9.
     */
    private var waitTimeMs = 0L

    // Dynamic speed calculation based on animation progress
    private fun walkSpeedFactor(): Float {
        // Returns 1 when track 0 has no current entry.
        val track = spineActor.getAnimationState().getCurrent(0) ?: return 1f
        val animTime = track.getTrackTime()
        val duration = track.getDuration()
        // Example: track time 0.5 with duration 1 gives 0.5 / 1.5 ≈ 0.333.
        val progress = animTime / (animTime + duration)

        val animName = track.getAnimationName() ?: ""

        // The factor scales the force in applyForce. Plain rotation adds no force. The two other
        // rotation clips give 2·|progress−0.5|, so progress 0.333 yields ≈0.333. Every other clip
        // gives full force.
        return when (animName) {
            "rotation/rotation" -> 0f
            "rotation/rotation_from_22", "rotation/rotation_45" -> {
                2f * abs(progress - 0.5f)
            }
            else -> 1f
        }
    }

    /**
     * Mix duration is 0.5 s from walk/walk into the two rotation_walk clips and 0.3 s for any
     * other pair.
     */
    private fun getTransitionSpeed(fromAnim: String, toAnim: String): Float {
        return when {
            fromAnim == "walk/walk" && (toAnim == "rotation_walk/0_to_45" || toAnim == "rotation_walk/0_to_back45") -> 0.5f
            else -> 0.3f
        }
    }

    /**
     * Returns the clip played between two heading clips, or null to switch directly; e.g.
     * walk/walk_face to walk/walk_back has no entry and returns null.
     */
    private fun getTransitionAnimation(fromAnim: String, toAnim: String): String? {
        return when {
            fromAnim == "walk/walk" && toAnim == "walk/diagonal_walk_45" -> "rotation_walk/0_to_45"
            fromAnim == "walk/walk" && toAnim == "walk/diagonal_walk_from_45" -> "rotation_walk/0_to_back45"
            fromAnim == "walk/walk_face" && toAnim == "walk/diagonal_walk_45" -> "rotation_walk/90_to_45"
            fromAnim == "walk/walk_back" && toAnim == "walk/diagonal_walk_from_45" -> "rotation_walk/back90_to_back45"
            fromAnim == "walk/diagonal_walk_from_45" && toAnim == "walk/walk" -> "rotation_walk/back45_to_0"
            fromAnim == "walk/diagonal_walk_from_45" && toAnim == "walk/walk_back" -> "rotation_walk/back45_to_back90"
            fromAnim == "walk/diagonal_walk_45" && toAnim == "walk/walk_face" -> "rotation_walk/45_to_90"
            fromAnim == "walk/diagonal_walk_45" && toAnim == "walk/walk" -> "rotation_walk/45_to_0"
            else -> null
        }
    }

    /**
     * Called only when the queue is empty; if it adds nothing, the actor stays in state 4, which
     * doTick does not act on.
     */
    abstract fun fillCommandQueue()

    // A command is (kind, argument)
    private fun applyCommand(cmd: Pair<Int, Int>, prevState: Int) {
        // Each kind restores state to prevState before calling setState, so setState captures
        // prevState as its oldState. Kind 0 walks to the vertex in the argument, 1 stretches, 3
        // enters state 6, 4 enters the state in the argument, and 5 waits argument ms. Kind 6 sets
        // phase (argument 1 gives 2) and takes the next command. Any other kind does nothing.
        when (cmd.first) {
            0 -> {
                state = prevState
                setState(1)
            }

            1 -> {
                state = prevState
                setState(5)
            }

            3 -> {
                state = prevState
                setState(6)
            }

            4 -> {
                state = prevState
                setState(cmd.second)
            }

            5 -> {
                state = prevState
                setState(9)
                waitTimeMs = cmd.second.toLong()
            }

            6 -> {
                phase = if (cmd.second == 1) 2 else 1
                state = prevState
                setState(4)
            }
        }
    }

    /**
     * Both points lie on the ground plane (height 0, vector Y used as world Z); the result is
     * their screen-space difference.
     */
    protected fun getRelativeOffset(srcWS: Vector2, dstWS: Vector2): Vector2 {
        val localFrom = view.getProjector().project(Vector3(srcWS.getX(), 0f, srcWS.getY()))
        val localTo = view.getProjector().project(Vector3(dstWS.getX(), 0f, dstWS.getY()))
        return localTo.sub(localFrom)
    }

    /**
     * Inverts the projection: screen Y gives depth first, then X and height are unprojected at
     * that depth and packed as (x, height, z).
     */
    private fun toSphericalCoords(local: Vector2): Vector3 {
        val latitude = view.getProjector().screenYToZ(local.getY())
        val longitude = view.getProjector().unprojectX(local.getX(), latitude)
        val elevation = view.getProjector().unprojectY(local.getY(), latitude)
        return Vector3(longitude, elevation, latitude)
    }

    private fun toLocalWorld(world: Vector2): Vector2 {
        return view.getProjector().project(Vector3(world.getX(), 0f, world.getY()))
    }

    /**
     * Resets facing and motion, then takes the first command through state 4.
     */
    override fun doStart() {
        spineActor.setPlaying(true)
        spineActor.getSkeleton().setScaleX(1f)
        actor.vx = 0f
        actor.setInteractive(true)
        actor.setZOrderUpdateEnabled(true)
        phase = 1
        setState(4)
    }

    override fun doTick(elapsedMs: Long) {
        // Converts to seconds: 16 ms gives 0.016.
        val dt = elapsedMs * 0.001f

        when (state) {
            1 -> {
                // Only walk commands move the actor here.
                if (currentCmd.first != 0) return

                val pos = Vector2(actor.getWorldX(), actor.getWorldZ())
                val cmd = routeData.getVertex(currentCmd.second)!!
                val target = cmd.getPosition()

                // distance projection

                val lastTargetVec = target.sub(lastPosition)
                val dPos = pos.sub(lastPosition)
                // Projects the distance travelled onto the leg; divided by the squared leg length
                // this gives 0 at the leg start and 1 at the target.
                val fullDist = lastTargetVec.dot(dPos)
                val totalDist = lastTargetVec.dot(lastTargetVec)
                // Example: leg (10,0) and travelled (7,1) give 70 / 100 = 0.7.
                val distProportion = fullDist / totalDist
                val offset = getRelativeOffset(lastPosition, target)

                val normRelOffset = offset.normalized()

                val angle = normRelOffset.angle() * (180f / PI.toFloat())
                val slow = normRelOffset.getY() > -0.1f || angle < 11

                moveMode = if (slow) 4 else 3

                // Reaching or passing the target, or a near-zero-length leg, ends the walk and
                // moves on to the next command.
                if (distProportion >= 1f || lastTargetVec.lengthSquared() < 0.000001f) {
                    setState(4)
                } else {
                    val dir = target.sub(pos).normalized()
                    // Pushes toward the target with strength 100 and friction 2; front versus back
                    // comes from the screen offset of the whole leg.
                    applyForce(dir.mul(100f), 2f, dt, normRelOffset.getY() > -0.1f)
                }
            }

            9 -> {
                // waiting
                waitTimeMs -= minOf(50L, elapsedMs)
                if (waitTimeMs <= 0) setState(4)
            }

            10 -> {
                // The joy clip and the stretch clip below both return to the queue once they
                // complete.
                if (animTrack.isComplete()) setState(4)
            }

            5 -> {
                // stretch
                if (animTrack.isComplete()) setState(4)
            }

            6 -> {
                // Reached only when setState(6) found no command; it retries through state 4.
                setState(4)
            }

            7 -> {
                // animation home_in
                if (animTrack.getTrackTime() <= 1f) {
                    val targetPos = checkNotNull(routeData.getVertex(2)).getPosition()
                    val t = animTrack.getTrackTime()

                    val startX = actor.getWorldX()
                    val startZ = actor.getWorldZ()

                    actor.setWorldX(MathUtil.lerp(startX, targetPos.getX(), t))
                    actor.setWorldZ(MathUtil.lerp(startZ, targetPos.getY(), t))
                    velocity = velocity.mul(1 - t)

                } else {
                    // After that the depth is pinned and alpha fades out using the constants
                    // above.
                    actor.setWorldZ(457f)

                    val progress =
                        min((animTrack.getTrackTime() - HOME_IN_START_TIME + HOME_OUT_DURATION) / HOME_IN_DURATION, 1f)
                    spineActor.alpha = (1f - progress)
                }

                if (animTrack.isComplete()) {
                    setState(4)
                }
            }

            8 -> {
                // animation home_out
                val progress = (animTrack.getTrackTime() - 0.2f) / 0.5f
                spineActor.alpha = min(progress, 1f)
                if (animTrack.getTrackTime() > 1f) {
                    actor.setWorldZ(455f)
                }
                if (animTrack.isComplete()) setState(4)
            }

            else -> {
            }
        }
    }

    /**
     * prevState is forwarded so the new command's setState sees the state that was active before
     * 4.
     */
    protected fun startNextCommand(prevState: Int) {
        if (commandQueue.isEmpty()) {
            fillCommandQueue()
            if (commandQueue.isEmpty()) return
        }
        currentCmd = commandQueue[0]
        commandQueue.removeFirst()

        applyCommand(currentCmd, prevState)
    }

    protected fun runBaseAnimation(name: String, loop: Boolean = true, instant: Boolean = false): AnimTrack {
        // Repeating the current name returns the live track, so calls on each leg keep a looping
        // clip running.
        if (name == currentAnim) return animTrack

        animTrack = spineActor.startAnimation(0, name, loop, instant)
        // Smooth transition speed based on animation change
        animTrack.setMixDuration(getTransitionSpeed(currentAnim, name))
        animTrack.setTimeScale(animSpeed)
        currentAnim = name
        return animTrack
    }

    protected open fun setState(newState: Int) {
        // oldState is forwarded by states 4, 6 and 12 to startNextCommand.
        val oldState = state
        state = newState
        when (newState) {
            1 -> {
                if (currentCmd.first != 0) return

                lastPosition = Vector2(actor.getWorldX(), actor.getWorldZ())
                val cmd = routeData.getVertex(currentCmd.second)!!

                val targetPos = cmd.getPosition()
                val offset = getRelativeOffset(lastPosition, targetPos)
                val normOffset = offset.normalized()
                val isFront = normOffset.getY() > -.1f
                val angleDeg = normOffset.angle() * (180f / PI.toFloat())
                // A target to the right on screen selects phase 2 (flipped skeleton).
                val newPhase = if (offset.getX() > 0) 2 else 1

                // On a facing change, a rotation clip plays in place when one exists. Its listener
                // flips the skeleton on completion and re-enters state 1, where phase now matches,
                // so a walk clip is chosen.
                if (phase != newPhase) {
                    phase = newPhase

                    val rotation = getRotationAnimation(currentAnim, isFront)
                    if (rotation != null) {
                        currentAnim = rotation
                        animTrack = spineActor.startAnimation(0, rotation, false, false)
                        animTrack.setTimeScale(animSpeed * speedScale)
                        animTrack.setMixDuration(0.3f)
                        animTrack.setListener(object : SpineAnimationStateListener {
                            override fun onEvent(event: SpineTrackEvent) {
                                if (animTrack.isComplete()) {
                                    spineActor.getSkeleton().setScaleX(
                                        if (phase != 1) -1f else 1f
                                    )
                                    setState(1)
                                }
                            }
                        })
                    } else {
                        spineActor.getSkeleton().setScaleX(
                            if (phase != 1) -1f else 1f
                        )

                        val loopAnim = chooseWalkAnimation(angleDeg, isFront)

                        // walk/walk is started right after the one-shot walk/walk_start.
                        if (loopAnim == "walk/walk") runBaseAnimation("walk/walk_start", false, true)

                        runBaseAnimation(loopAnim, true, true)
                    }


                } else {
                    spineActor.getSkeleton().setScaleX(
                        if (phase != 1) -1f else 1f
                    )
                    // With facing unchanged, a heading change may pass through a transition clip
                    // before the looping walk clip.
                    val nextAnim = chooseWalkAnimation(angleDeg, isFront)
                    val transition = getTransitionAnimation(currentAnim, nextAnim)

                    if (transition != null) {
                        runBaseAnimation(transition, false, false)
                        runBaseAnimation(nextAnim, true, true)
                    } else {
                        runBaseAnimation(nextAnim, true, true)
                    }
                }
            }

            2 -> {
                // Plays two rotation_walk clips; any event on the second re-enters state 1.
                runBaseAnimation("rotation_walk/0_to_back45", false, true)
                runBaseAnimation("rotation_walk/back45_to_back90", false, true)
                    .setListener(object : SpineAnimationStateListener {
                        override fun onEvent(event: SpineTrackEvent) {
                            setState(1)
                        }
                    })
            }

            4 -> {
                startNextCommand(oldState)
            }

            6 -> {
                // Clearing the name lets runBaseAnimation start walk/walk on the newly loaded
                // skeleton; the queue then continues with oldState.
                currentAnim = ""
                spineActor.loadSkeleton("fisherman")
                runBaseAnimation("walk/walk")
                startNextCommand(oldState)
            }

            12 -> {
                currentAnim = ""
                spineActor.loadSkeleton("village2/man.skel")
                runBaseAnimation("walk/walk")
                startNextCommand(oldState)
            }

            5 -> {
                // stretch
                velocity = Vector2(0f)
                animTrack = spineActor.startAnimation(0, "stretch", false, false)
                animTrack.setMixDuration(0.5f)
                animTrack.setTimeScale(animSpeed)
            }

            7 -> {
                // home_in
                phase = 1
                spineActor.getSkeleton().setScaleX(
                    if (phase != 1) -1f else 1f
                )
                animTrack = spineActor.startAnimation(0, "home_in", false, false)
                animTrack.setMixDuration(0.3f)
                animTrack.setTimeScale(animSpeed)

                val door = getDoorActor()
                val doorAnim = door?.let { it.startAnimation(0, "open_home_in", false, false) }
                doorAnim?.setTimeScale(animSpeed)
            }

            8 -> {
                // home_out
                phase = 2
                spineActor.getSkeleton().setScaleX(
                    if (phase != 1) -1f else 1f
                )
                // Mix duration 0 starts home_out with no blend; phase 2 flips the skeleton first.
                animTrack = spineActor.getAnimationState().setAnimation(0, "home_out", false)
                animTrack.setMixDuration(0f)
                animTrack.setTimeScale(animSpeed)

                val door = getDoorActor()
                val doorAnim = door?.let { it.startAnimation(0, "open_home_out", false, false) }
                doorAnim?.setTimeScale(animSpeed)
            }

            10 -> {
                animTrack = spineActor.getAnimationState().setAnimation(0, "joy", false)
                animTrack.setMixDuration(0f)
                animTrack.setTimeScale(animSpeed)
            }
        }
    }

    /**
     * Integrates velocity, applies friction and moves the actor. The step's length comes from
     * screen-space pace and perspective, not directly from world velocity.
     */
    protected fun applyForce(force: Vector2, friction: Float, dt: Float, isFront: Boolean) {
        velocity = velocity.add(force.mul(dt).mul(walkSpeedFactor()))

        // Exponential friction: dt 0.016 with friction 2 multiplies velocity by exp(-0.032) ≈
        // 0.9685.
        velocity = velocity.mul(exp(-dt * friction))
        velocity.limit(50f)

        // No movement occurs for a negligible velocity or when X exceeds 10000.
        if (actor.getWorldX() > 10000 || velocity.lengthSquared() <= 1e-6f) return

        val curPos = Vector2(actor.getWorldX(), actor.getWorldZ())
        val nextPos = curPos.add(velocity.mul(dt))

        // The current and next ground points are projected to find the on-screen direction of the
        // step.
        val localStart = toLocalWorld(curPos)
        val localEnd = toLocalWorld(nextPos)
        val arcDelta = localEnd.sub(localStart)
        if (arcDelta.lengthSquared() <= 1e-6f) return

        arcDelta.normalize()
        val movementAngle = arcDelta.angle()

        // Radians map to 0 for horizontal screen motion, reaching the 0.5 cap at π/4; π/8 gives
        // 0.25.
        val angleT = MathUtil.clamp(movementAngle * 2f / PI.toFloat(), 0f, 0.5f)
        // Pixel pace starts at 35 and falls toward 20 facing front or 18 facing back as the screen
        // heading steepens.
        val animSpeedPxPerFrame = if (isFront) {
            MathUtil.lerp(35f, 20f, angleT)
        } else {
            MathUtil.lerp(35f, 18f, angleT)
        }
        val linearSpeed = view.getProjector().scaleAt(curPos.getY())
        // Pace × perspective scale at this depth × fraction of the 50 reference speed × animation
        // speed.
        val scale = animSpeedPxPerFrame * linearSpeed * (velocity.length() / 50f) * animSpeed

        // Steps along the screen direction, then unprojects, so world motion follows the on-screen
        // pace of the walk clip.
        val nextWorld = localStart.add(arcDelta.mul(dt).mul(scale))
        val nextSpherical = toSphericalCoords(nextWorld)
        val nextX = nextSpherical.getX()
        val nextZ = nextSpherical.getZ()

        actor.setWorldX(nextX)
        actor.setWorldZ(nextZ)

        // Throws IllegalStateException if unprojection produced an infinite or NaN coordinate.
        check(!actor.getWorldX().isInfinite() && !actor.getWorldX().isNaN())
        check(!actor.getWorldZ().isInfinite() && !actor.getWorldZ().isNaN())


    }

    /**
     * Below 20° gives straight walking, 20–60° diagonal, and above that facing or back; e.g. 45°
     * in front gives walk/diagonal_walk_45.
     */
    private fun chooseWalkAnimation(angleDeg: Float, isFront: Boolean): String {
        val loopAnim = "walk/walk"
        return when {
            isFront -> {
                when {
                    angleDeg < 20 -> loopAnim
                    angleDeg < 60 -> "walk/diagonal_walk_45"
                    else -> "walk/walk_face"
                }
            }

            else -> {
                when {
                    angleDeg < 20 -> loopAnim
                    angleDeg < 60 -> "walk/diagonal_walk_from_45"
                    else -> "walk/walk_back"
                }
            }
        }
    }

    private fun getDoorActor(): SpineObject? {
        // The cast throws if a door child exists but its content is not a SpineObject.
        return getDoorObject()?.content as SpineObject?
    }

    private fun getDoorObject(): LandscapeActor? {
        return container.getChildByNameOrNull("door") as LandscapeActor?
    }

    /**
     * Picks the in-place turn for the current clip; walk/walk turns only when the target is in
     * front, and null means flip without turning.
     */
    private fun getRotationAnimation(fromAnim: String, isFront: Boolean): String? {
        return when {
            fromAnim == "walk/walk" && isFront -> "rotation/rotation"
            fromAnim == "walk/diagonal_walk_from_45" -> "rotation/rotation_from_22"
            fromAnim == "walk/diagonal_walk_45" -> "rotation/rotation_45"
            fromAnim == "home_out" -> "rotation/rotation"
            else -> null
        }
    }

}
