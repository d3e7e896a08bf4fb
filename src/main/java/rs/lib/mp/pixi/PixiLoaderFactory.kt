/*
 * Builds texture load tasks: both entry points return an MpBitmapTextureLoadTask, from a path or a
 * resource locator, optionally filling a given texture.
 */
package rs.lib.mp.pixi

import resource.ResourceLocator

object PixiLoaderFactory {
    fun createFromPath(renderer: MpPixiRenderer, path: String, texture: Texture? = null): TextureLoadTask {
        return MpBitmapTextureLoadTask(renderer, path, texture)
    }

    fun createFromLocator(renderer: MpPixiRenderer, locator: ResourceLocator, texture: Texture? = null): TextureLoadTask {
        return MpBitmapTextureLoadTask(renderer, locator, texture)
    }
}
