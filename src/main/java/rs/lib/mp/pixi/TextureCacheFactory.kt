/*
 * Supplies a stage's texture manager: a GlTextureManager for the renderer.
 */
package rs.lib.mp.pixi

import gl.GlTextureManager
import texture.TextureManager

object TextureCacheFactory {
    fun createTextureCache(renderer: MpPixiRenderer): TextureManager {
        return GlTextureManager(renderer)
    }
}
