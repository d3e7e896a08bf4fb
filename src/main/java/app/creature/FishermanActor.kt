/*
 * Runs a fisherman on a loop built from commands. doStart places the hidden actor 2 units off
 * walk-graph vertex 2 in Z and queues the opening: the door-opened state, a 1000 wait and the
 * home-out exit. refillCommandQueue queues a full trip: two CT_PROPERTY vertex commands, facing
 * the boat, one to five random sitting clips, facing land, the door vertex, going home, a 15000
 * wait and coming out again. States from 2000 up are handled here and lower ones go to DoorActor.
 * Each of these states starts one non-looping clip in setState, and doTick asks for the next
 * command once that clip completes.
 */
package app.creature

import kotlin.random.Random
import geom.Vector2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import rs.lib.mp.pixi.DisplayObjectContainer
import math.WeightedChooser
import core.Platform
import yo.lib.mp.gl.landscape.core.LandscapeView

class FishermanActor(obj: LandscapeActor, view: LandscapeView, container: DisplayObjectContainer): DoorActor(obj, view, container) {
    override fun doStart() {
        val doorPoint = checkNotNull(walkGraph.getVertex(2)).getPosition()
        actor.setWorldX(doorPoint.x)
        actor.setWorldZ(doorPoint.y + 2)
        // Alpha 0 keeps him hidden until the FS_GO_HOME_OUT tick in DoorActor fades him in.
        spineObject.alpha = 0f
        spineObject.setFadeLevel(0f)
        cmdQueue.add(Pair(CT_STATE, FS_DOOR_OPENED))
        cmdQueue.add(Pair(CT_WAIT, 1000))
        cmdQueue.add(Pair(CT_STATE, FS_GO_HOME_OUT))
        setState(FS_NEXT_COMMAND)
    }

    override fun doTick(deltaMs: Long) {
        // States below 2000, including DoorActor's door states, go to the parent tick.
        if (state < FS_DOOR_OPENED) {
            super.doTick(deltaMs)
            return
        }
        // deltaMs is scaled by 0.001, so a tick of 16 gives dt = 0.016.
        val dt = deltaMs.toFloat() * 0.001f
        when(state) {
            FS_FACE_BOAT -> {
                applyForce(Vector2(0f), 4f, dt)
                if (animTrack.isComplete()) {
                    setState(FS_NEXT_COMMAND)
                }
            }

            FS_FACE_LAND -> {
                if (animTrack.isComplete()) {
                    // setState gave direction 2 for this clip; completing it restores 1 before the
                    // next command.
                    direction = 1
                    setState(FS_NEXT_COMMAND)
                }
            }

            FS_SITTING_IDLE, FS_SITTING_MORNING, FS_SITTING_FISHING_SUCCESS, FS_SITTING_FISHING_FAILED -> {
                if (animTrack.isComplete()) {
                    setState(FS_NEXT_COMMAND)
                }
            }
        }
    }

    override fun setState(state: Int, stateArg: Int) {
        if (state < FS_DOOR_OPENED) {
            super.setState(state, stateArg)
            return
        }
        when (state) {
            FS_DOOR_OPENED -> {
                // Captured before the assignment so advanceCommandQueue gets the state being left.
                // currentAnim is cleared so walk_normal starts on the reloaded skeleton even if
                // that name was already current.
                val prevState = this.state
                this.state = state
                currentAnim = ""
                spineObject.loadSkeleton("fisherman")
                runBaseAnimation("walk_normal")
                advanceCommandQueue(prevState)
            }

            // Each facing and sitting state starts its clip without looping, blends 0.9 from the
            // previous one and only then sets this.state.
            FS_FACE_BOAT -> {
                direction = 1
                animTrack = spineObject.startAnimation(0, "fishing_start", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speedScale)
                this.state = state
            }

            FS_FACE_LAND -> {
                direction = 2
                animTrack = spineObject.startAnimation(0, "fishing_finish", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speedScale)
                this.state = state
            }

            FS_SITTING_IDLE -> {
                animTrack = spineObject.startAnimation(0, "fishing_idle", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speedScale)
                this.state = state
            }

            FS_SITTING_MORNING -> {
                animTrack = spineObject.startAnimation(0, "fishing_idle_sleep", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speedScale)
                this.state = state
            }

            FS_SITTING_FISHING_SUCCESS -> {
                animTrack = spineObject.startAnimation(0, "fishing_success", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speedScale)
                this.state = state
            }

            FS_SITTING_FISHING_FAILED -> {
                animTrack = spineObject.startAnimation(0, "fishing_fail", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speedScale)
                this.state = state
            }
        }
    }

    override fun refillCommandQueue() {
        cmdQueue.add(Pair(CT_PROPERTY, 3))
        cmdQueue.add(Pair(CT_PROPERTY, 18))
        cmdQueue.add(Pair(CT_STATE, FS_FACE_BOAT))
        // Seeded from the current time on each refill.
        val rnd = Random(Platform.currentTimeMillis())
        // Number of sitting animations before heading home, picked by weight
        val k = WeightedChooser(
            arrayOf(
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(2f, 3),
                Pair(3f, 4),
                Pair(3f, 5),

                )
        ).next().toInt()
        // Adds k sitting states, each FS_SITTING_IDLE plus 0–3, which is one of the four codes
        // 2003–2006.
        for (i in 0 until k) {
            cmdQueue.add(Pair(CT_STATE, FS_SITTING_IDLE + rnd.nextInt(4) ))
        }
        cmdQueue.add(Pair(CT_STATE, FS_FACE_LAND))
        // Second value 2 matches the vertex that doStart and FS_GO_HOME_IN treat as the door
        // point.
        cmdQueue.add(Pair(CT_PROPERTY, 2))
        cmdQueue.add(Pair(CT_STATE, FS_GO_HOME_IN))
        cmdQueue.add(Pair(CT_WAIT, 15000))
        cmdQueue.add(Pair(CT_STATE, FS_GO_HOME_OUT))

    }

    companion object {
        /**
         * Numbered from 2000 so they sit above DoorActor's range; the four sitting codes must stay
         * consecutive for the FS_SITTING_IDLE + nextInt(4) draw.
         */
        const val FS_DOOR_OPENED = 2000
        const val FS_FACE_BOAT = 2001
        const val FS_FACE_LAND = 2002
        const val FS_SITTING_IDLE = 2003
        const val FS_SITTING_MORNING = 2004
        const val FS_SITTING_FISHING_SUCCESS = 2005
        const val FS_SITTING_FISHING_FAILED = 2006
    }
}
