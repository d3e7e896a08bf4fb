package rs.lib.mp.gl.actor

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameGlEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor

object ActorHelper {
    /**
     * Ticks the scripts of the actors in [container] on every frame of its stage, until the container is disposed
     * or leaves the stage.
     */
    fun init(container: DisplayObjectContainer) {
        val stage = container.requireStage()
        stage.frameEvents.add(object : EventListener<FrameGlEvent> {
            // -1 means no frame yet, so the first tick gets 0 ms.
            private var lastTime = -1L

            override fun onEvent(value: FrameGlEvent) {
                // The listener removes itself once the container is disposed, moved to another
                // stage or taken off the stage.
                if (container.isDisposed() || container.stage !== stage) {
                    stage.frameEvents.remove(this)
                    return
                }
                val deltaMs = if (lastTime < 0) 0L else value.timeMs - lastTime
                lastTime = value.timeMs
                // A copy is iterated, so scripts may add or remove children while ticking.
                for (child in container.children.toList()) (child as? LandscapeActor)?.tickScript(deltaMs)
            }
        })
    }
}
