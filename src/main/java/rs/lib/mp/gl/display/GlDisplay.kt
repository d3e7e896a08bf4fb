/*
 * Keeps one stage's display state; dispose() marks it disposed.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.PixiStage

/**
 * The stage's display state.
 */
class GlDisplay(private val stage: PixiStage) {
    private var disposed = false

    fun dispose() {
        disposed = true
    }
}
