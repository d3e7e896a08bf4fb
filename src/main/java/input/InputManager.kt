package input

import rs.lib.mp.pixi.PixiStage

/**
 * The stage's input state.
 */
class InputManager(private val stage: PixiStage) {
    private var disposed = false

    fun dispose() {
        disposed = true
    }
}
