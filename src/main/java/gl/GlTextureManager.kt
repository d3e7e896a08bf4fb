package gl

import rs.lib.mp.pixi.MpPixiRenderer
import texture.TextureManager

/**
 * The texture cache over the renderer's GL textures; disposing it (the stage going away) releases them.
 */
class GlTextureManager(private val renderer: MpPixiRenderer) : TextureManager() {
    override fun dispose() {
        // The cache is cleared first, then the renderer's textures are disposed.
        super.dispose()
        // A copy taken before the first dispose, so each texture present at that moment is
        // disposed once by this loop.
        for (texture in renderer.textureAtlas.textures.toList()) {
            texture.dispose()
        }
    }
}
