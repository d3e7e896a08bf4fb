package rs.lib.mp.gl.actor

import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * What an actor does: [LandscapeActor.runScript] starts the script, then it is ticked with the milliseconds between
 * frames until it finishes or the actor runs another one.
 */
abstract class ActorScript(val actor: LandscapeActor) {
    var isFinished = false
        private set

    internal fun start() {
        doStart()
    }

    internal fun tick(deltaMs: Long) {
        // After finish, later ticks do nothing, and the script is never restarted here.
        if (!isFinished) doTick(deltaMs)
    }

    fun finish() {
        isFinished = true
    }

    protected open fun doStart() {
    }

    protected open fun doTick(deltaMs: Long) {
    }
}
