package texture

import rs.lib.mp.pixi.PixiRenderTarget

/**
 * A stage's texture cache: the textures its renderer holds and the render target the stage draws from.
 */
abstract class TextureManager {
    private var target: PixiRenderTarget? = null

    open fun setRenderTarget(value: PixiRenderTarget) {
        target = value
    }

    open fun dispose() {
        // Only forgets the target; nothing is released here.
        target = null
    }
}
