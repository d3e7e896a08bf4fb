package rs.lib.mp.pixi

/**
 * A texture atlas the stage draws from; disposing it disposes its texture.
 */
open class PixiRenderTarget(val texture: Texture) {
    open fun dispose() {
        texture.dispose()
    }
}
