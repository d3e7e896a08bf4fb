package ui

import core.Platform
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.PointerEvent

/**
 * Hands the stage's pointer events to its display tree, where the object that took the press keeps them until
 * the release.
 */
class UiFocusManager(private val stage: PixiStage) {
    /**
     * Tells whether an object other than the stage itself took the event.
     */
    fun handleEvent(e: PointerEvent): Boolean {
        stage.dispatchRsEvent(e, Platform.currentTimeMillis())
        // The target is read after dispatch; null or the stage itself means nothing took the
        // event.
        val target = e.target
        return target != null && target !== stage
    }
}
