/*
 * Positions a village man 2 units off route vertex 2 in Z, hidden with alpha and fade level at 0.
 * It then queues three opening commands and one pass of the loop from fillCommandQueue before
 * handing over to SpineWalkerActor's start.
 */
package app.creature

import yo.lib.mp.gl.landscape.actor.LandscapeActor
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapeView

class VillageManActor(obj: LandscapeActor, view: LandscapeView, container: DisplayObjectContainer): SpineWalkerActor(obj, view, container) {
    override fun doStart() {
        val doorPoint = checkNotNull(routeData.getVertex(2)).getPosition()
        actor.setWorldX(doorPoint.x)
        actor.setWorldZ(doorPoint.y + 2)
        spineActor.alpha = 0f
        spineActor.setFadeLevel(0f)
        commandQueue.add(Pair(4, 12))
        commandQueue.add(Pair(5, 1000))
        commandQueue.add(Pair(4, 8))
        // Filled before super.doStart, so the queue already holds both the opening and the first
        // loop.
        fillCommandQueue()
        super.doStart()
    }

    override fun fillCommandQueue() {
        commandQueue.add(Pair(0, 9))
        commandQueue.add(Pair(0, 12))
        commandQueue.add(Pair(0, 14))
        commandQueue.add(Pair(0, 15))
        commandQueue.add(Pair(0, 10))
        commandQueue.add(Pair(0, 11))
        commandQueue.add(Pair(0, 13))
        commandQueue.add(Pair(0, 20))
        commandQueue.add(Pair(0, 3))
        commandQueue.add(Pair(0, 2))
        commandQueue.add(Pair(4, 7))
        commandQueue.add(Pair(5, 2000))
        commandQueue.add(Pair(4, 8))
    }
}
