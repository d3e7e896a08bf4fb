/*
 * Drives a walking creature through door-related states. Lower state and command codes pass to
 * WalkingCreatureActor, and codes at or above FS_WALK are handled here. setState starts the clips
 * for each state on the actor's spine object. For going in or out, it also starts a clip on a
 * sibling sprite named "door" at the same time scale. doTick watches those tracks and calls
 * setState(FS_NEXT_COMMAND) once a one-shot track completes. The fields currentAnim and animTrack
 * are shared by setState, doTick and runBaseAnimation, which returns the running track instead of
 * restarting a clip whose name equals currentAnim.
 */
package app.creature

import math.MathUtil
import geom.Vector2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.min
import rs.lib.mp.pixi.DisplayObjectContainer
import spine.AnimTrack
import spine.SpineObject
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class DoorActor(skelCreature: LandscapeActor, view: LandscapeView, container: DisplayObjectContainer): WalkingCreatureActor(skelCreature, view, container) {
    /**
     * Selects the branch of the FS_TO_DOOR tick: setState resets it to 1, phase 2 moves on to 3
     * and phase 3 goes back to 1.
     */
    private var phase = 1
    /**
     * Heading bucket from the last FS_TO_DOOR tick: 4 when dir.y > -0.1 or the heading is under 11
     * degrees, otherwise 3. A change from 4 to 3 plays the rotation clip.
     */
    private var stepIndex = 4
    /**
     * Multiplied with speedScale for the looping clip of phase 2, giving 1.3 × 1.5 = 1.95.
     */
    private val runSpeedScale = 1.5f
    private val walkSpeedScale = 1.3f

    override fun setState(state: Int, stateArg: Int) {
        if (state < FS_WALK) {
            super.setState(state, stateArg)
            return
        }
        // Read before overwriting so advanceCommandQueue receives the state being left.
        val prevState = this.state
        this.state = state
        this.stateArg = stateArg
        when(state) {
            FS_TO_DOOR -> {
                // Only a CT_PROPERTY command carries a walk-graph vertex index in second; for any
                // other command the new state stays set but no goal is computed.
                if (currentCmd.first != CT_PROPERTY) return
                // targetPos keeps the starting position, not the goal; the tick measures progress
                // from this point toward the vertex.
                targetPos = Vector2(actor.getWorldX(), actor.getWorldZ())
                val doorPoint = walkGraph.getVertex(currentCmd.second)!!.getPosition()
                computeDisplacement(targetPos, doorPoint)
                phase = 1
            }

            FS_WALK -> {
                // Clearing currentAnim lets runBaseAnimation restart "walk/walk" on the freshly
                // loaded skeleton instead of returning the old track because the name matches.
                currentAnim = ""
                spineObject.loadSkeleton("fisherman")
                runBaseAnimation("walk/walk")
                advanceCommandQueue(prevState)
            }
            FS_GO_HOME_IN -> {
                direction = 1
                animTrack = spineObject.startAnimation(0, "home_in", false, false)
                animTrack.setMixDuration(0.3f)
                animTrack.setTimeScale(speedScale)
                val door = getDoorSprite()
                // With no "door" child only the actor animates.
                val doorTrack = door?.let { it.startAnimation(0, "open_home_in", false, false) }
                doorTrack?.setTimeScale(speedScale)
            }

            FS_GO_HOME_OUT -> {
                direction = 2
                // Sets the animation directly with zero mix, so home_out replaces the previous
                // clip at once instead of blending.
                animTrack = spineObject.getAnimationState().setAnimation(0, "home_out", false)
                animTrack.setMixDuration(0f)
                animTrack.setTimeScale(speedScale)
                val door = getDoorSprite()
                val doorTrack = door?.let { it.startAnimation(0, "open_home_out", false, false) }
                doorTrack?.setTimeScale(speedScale)
            }

            FS_GO_VILLAGE -> {
                currentAnim = ""
                spineObject.loadSkeleton("village2/man.skel")
                runBaseAnimation("walk/walk")
                advanceCommandQueue(prevState)
            }
        }
    }

    override fun doTick(deltaMs: Long) {
        if (state < FS_WALK) {
            super.doTick(deltaMs)
            return
        }
        val dt = deltaMs.toFloat() * 0.001f
        when(state) {
            FS_WALK -> setState(FS_NEXT_COMMAND)
            FS_GO_HOME_IN -> {
                if (animTrack.getTrackTime() <= 1f) {
                    // Pull the actor onto the door point during the first second
                    val doorPoint = checkNotNull(walkGraph.getVertex(2)).getPosition()
                    // The lerp factor is the track time, applied each tick to the current
                    // position: at time 0.5 half the remaining gap is closed that tick, and at 1
                    // the actor lands exactly on the vertex with zero velocity.
                    val progress = animTrack.getTrackTime()
                    actor.setWorldX(MathUtil.lerp(actor.getWorldX(), doorPoint.x, progress))
                    actor.setWorldZ(MathUtil.lerp(actor.getWorldZ(), doorPoint.y, progress))
                    velocity = velocity.mul(1f - progress)
                } else {
                    // After the first second Z is held at 457 and alpha fades: with t as track
                    // time, alpha = 1 − min(t − 5.4333334, 1), so it stays at or above 1 until
                    // about 5.43 and reaches 0 at 6.4333334.
                    actor.setWorldZ(457f)
                    spineObject.alpha = 1f - min((animTrack.getTrackTime() - 6.4333334f + 1f) / 1f, 1f)
                }
                if (animTrack.isComplete()) {
                    setState(FS_NEXT_COMMAND)
                }
            }
            FS_GO_HOME_OUT -> {
                // Fade-in: alpha = min((t − 0.2) / 0.5, 1), so it is 0 at t = 0.2, 0.5 at 0.45 and
                // 1 from 0.7 on.
                spineObject.alpha = min((animTrack.getTrackTime() - 0.2f / 1f) / 0.5f, 1f)
                if (animTrack.getTrackTime() > 1f) {
                    actor.setWorldZ(455f)
                }
                if (animTrack.isComplete()) {
                    setState(FS_NEXT_COMMAND)
                }
            }
            FS_TO_DOOR  -> {
                if (currentCmd.first != CT_PROPERTY) return
                val prevPos = Vector2(actor.getWorldX(), actor.getWorldZ())
                val targetPos = walkGraph.getVertex(currentCmd.second)!!.getPosition()
                // Segment from the stored start (this.targetPos) to the vertex; the local
                // targetPos shadows the field. Example: start (0,0), vertex (10,0), actor at (5,0)
                // gives v = 50 / 100 = 0.5.
                val uTEMP = targetPos.sub(this.targetPos)
                // Progress along the segment; 1 or more means the target is reached
                val v = uTEMP.dot(prevPos.sub(this.targetPos)) / uTEMP.dot(uTEMP)
                val dir = computeDisplacement(this.targetPos, targetPos).normalize()
                // 57.295776 is 180/π, turning the angle into degrees for the 11, 33 and 67
                // thresholds.
                val heading = dir.angle() * 57.295776f
                // The local copy keeps the previous bucket so the 4-to-3 change can still be seen
                // after the field is updated.
                val stepIndex = this.stepIndex
                this.stepIndex = if (dir.y > -0.1f || heading < 11) 4 else 3
                // A zero-length segment makes v 0/0 = NaN, which fails v >= 1, so the length test
                // ends the walk in that case.
                if (v >= 1f || uTEMP.length() < 1e-6f) setState(FS_NEXT_COMMAND)
                else {
                    // Pushes toward the vertex along a unit direction scaled to 100, on every tick
                    // until it is reached.
                    applyForce(targetPos.sub(prevPos).normalize().mul(100f), 2f, dt)
                    when(phase) {
                        1 -> {
                            var anim = if (direction == 1) "walk_normal" else "walk_flip"
                            if (state != FS_TO_DOOR) return
                            // Clip by heading: under 11 degrees keeps walk_normal or walk_flip by
                            // direction, under 33 the 22 diagonal, under 67 the 45 diagonal,
                            // otherwise the straight clip. For example, heading 40 plays
                            // "walk/diagonal_walk_45".
                            if (dir.y > -0.1f) {
                                if (heading >= 11) {
                                    anim = if (heading < 33) {
                                        "walk/diagonal_walk_22"
                                    } else if (heading < 67) {
                                        "walk/diagonal_walk_45"
                                    } else {
                                        "walk/walk_face"
                                    }
                                }
                                runBaseAnimation(anim)
                            }
                            else if (this.stepIndex == 3 && stepIndex == 4) {
                                // Reached only on the tick the bucket changes from 4 to 3; the
                                // rotation clip plays once without looping.
                                runBaseAnimation("rotation/rotation_22_to_from_22", false)
                            }
                            else if (currentAnim != "rotation/rotation_22_to_from_22" || animTrack.isComplete()) {
                                // Runs once the rotation clip has completed, or at once if another
                                // clip is current, and picks the from_ clips by the same
                                // thresholds.
                                if (heading >= 11) {
                                    anim = if (heading < 33) {
                                        "walk/diagonal_walk_from_22"
                                    } else if (heading < 67) {
                                        "walk/diagonal_walk_from_45"
                                    } else {
                                        "walk/walk_back"
                                    }
                                }
                                runBaseAnimation(anim)
                            }
                        }

                        2 -> {
                            // Once the one-shot track completes, currentAnim restarts as a loop
                            // with no mix at the faster run scale, and the skeleton is mirrored on
                            // X unless direction is 1.
                            if (animTrack.isComplete()) {
                                phase = 3
                                animTrack = spineObject.startAnimation(0, currentAnim, false, false)
                                animTrack.setMixDuration(0f)
                                animTrack.setLoop(true)
                                animTrack.setTimeScale(speedScale * runSpeedScale)
                                spineObject.getSkeleton().setScaleX(if (direction == 1) 1f else -1f)
                            }
                        }

                        3 -> {
                            // Returns to normal clip selection once the looping track's time is at
                            // or below 0.3.
                            if (animTrack.getAnimationTime() <= 0.3f) {
                                phase = 1
                            }
                        }
                    }
                }

            }
            else -> super.doTick(deltaMs)
        }
    }

    /**
     * Code 1001 enters FS_WALK. Code 1003 sets direction from second (1 gives 2, anything else
     * gives 1) and asks for the next command. Other codes of 1000 and above do nothing. state is
     * reset to prevState first because FS_WALK's setState reads this.state as the state being
     * left.
     */
    override fun executeCommand(cmd: Pair<Int, Int>, prevState: Int) {
        if (cmd.first < 1000) {
            super.executeCommand(cmd, prevState)
            return
        }
        when(cmd.first) {
            1001 -> {
                state = prevState
                setState(FS_WALK)
            }
            1003 -> {
                direction = if (cmd.second == 1) 2 else 1
                state = prevState
                setState(FS_NEXT_COMMAND)
            }
        }
    }

    /**
     * Mix time depends on the clip being left and the new one: after a rotation clip the blend is
     * 0.3, walk_back and walk_face otherwise cut in with 0, and everything else blends 0.9.
     * currentAnim is updated last because the mix test reads the old value.
     */
    override fun runBaseAnimation(name: String, isLooping: Boolean, stopLast: Boolean): AnimTrack {
        if (name == currentAnim) return animTrack
        animTrack = spineObject.startAnimation(0, name, isLooping, stopLast)
        var mixTime = if (currentAnim.contains("rotation/rotation")) {
            0.3f
        } else if (name.contains("walk_back") || name.contains("walk_face")) {
            0f
        }
        else {
            0.9f
        }
        animTrack.setMixDuration(mixTime)
        animTrack.setTimeScale(speedScale)
        currentAnim = name
        return animTrack
    }

    /**
     * Looks up the sibling named "door" in the shared container; null when no child has that name.
     */
    private fun findDoorActor(): LandscapeActor? {
        return container.getChildByNameOrNull("door") as LandscapeActor?
    }

    private fun getDoorSprite(): SpineObject? {
        return findDoorActor()?.content as SpineObject?
    }

    /**
     * Fixed at walkSpeedScale (1.3); subclasses use it as the time scale of their clips too.
     */
    override val speedScale: Float
        get() = walkSpeedScale

    /**
     * CT_ codes tag the first value of a command pair. FS_TO_DOOR and FS_NEXT_COMMAND are below
     * 1000, and the door states start at 1000.
     */
    companion object {
        const val CT_PROPERTY = 0
        const val CT_STATE = 1
        const val CT_WAIT = 2
        const val FS_TO_DOOR = 1
        const val FS_NEXT_COMMAND = 2
        const val FS_WALK = 1000
        const val FS_GO_HOME_IN = 1001
        const val FS_GO_HOME_OUT = 1002
        const val FS_GO_VILLAGE = 1003
    }
}
