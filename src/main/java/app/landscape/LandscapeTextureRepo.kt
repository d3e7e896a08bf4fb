/*
 * Builds one composite that loads the shared landscape assets: a sky atlas, two sprite trees and
 * six single textures. The composite is created lazily on first access to tasks, and that same
 * initializer assigns every lateinit task field. Those fields therefore must not be read before
 * tasks is touched. disposeAll releases each single texture and disposes each child before the
 * composite, and does nothing unless the composite succeeded.
 */
package app.landscape

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiLoaderFactory
import rs.lib.mp.pixi.RenderTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.CompositeTask

class LandscapeTextureRepo(val renderer: MpPixiRenderer) {
    /**
     * Holds all landscape textures in one place.
     */
    val tasks: CompositeTask by lazy {
        val tasks = CompositeTask()
        tasks.setName("YCoreTextureRepo")
        val atlasTask = TextureAtlasLoadTask(renderer, "landscape/sky/sky", 4)
        tasks.add(atlasTask)
        // Each child is also kept in its own field, so callers can reach its result after the
        // composite finishes.
        skyAtlasTask = atlasTask
        val shareTask = SpriteTreeDiskLoadTask(renderer, "landscape/share/landscape_share", 4)
        tasks.add(shareTask)
        landscapeShareTask = shareTask
        val aircraftsTask = SpriteTreeDiskLoadTask(renderer, "landscape/share/aircrafts", 4)
        tasks.add(aircraftsTask)
        this.aircraftsTask = aircraftsTask

        var textureTask = PixiLoaderFactory.createFromPath(renderer, "landscape/sky/oc1.png")
        textureTask.setFlags(34)
        tasks.add(textureTask)
        overcastTextureTask = textureTask

        textureTask = PixiLoaderFactory.createFromPath(renderer, "landscape/sky/star.png")
        textureTask.setFlags(2)
        tasks.add(textureTask)
        starTextureTask = textureTask

        textureTask = PixiLoaderFactory.createFromPath(renderer, "landscape/share/wave.png")
        textureTask.setFlags(4)
        tasks.add(textureTask)
        waveTextureTask = textureTask


        textureTask = PixiLoaderFactory.createFromPath(renderer, "landscape/sky/rain.png")
        textureTask.setFlags(2)
        tasks.add(textureTask)
        rainTextureTask = textureTask

        textureTask = PixiLoaderFactory.createFromPath(renderer, "landscape/sky/snow.png")
        textureTask.setFlags(2)
        tasks.add(textureTask)
        snowTextureTask = textureTask

        textureTask = PixiLoaderFactory.createFromPath(renderer, "landscape/sky/rainbow_gradient.png")
        textureTask.setFlags(4)
        tasks.add(textureTask)
        rainbowTextureTask = textureTask

        tasks
    }

    /**
     * Assigned only inside the tasks initializer; reading any of these before tasks is accessed
     * throws UninitializedPropertyAccessException.
     */
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var landscapeShareTask: RenderTask
    lateinit var aircraftsTask: RenderTask

    lateinit var overcastTextureTask: TextureLoadTask
    lateinit var starTextureTask: TextureLoadTask

    lateinit var waveTextureTask: TextureLoadTask

    lateinit var rainTextureTask: TextureLoadTask
    lateinit var snowTextureTask: TextureLoadTask
    lateinit var rainbowTextureTask: TextureLoadTask

    fun disposeAll() {
        // Touching tasks here builds the composite if it did not exist yet. An unfinished or
        // failed composite makes this return without releasing anything.
        if (!tasks.isSuccess()) return
        skyAtlasTask.dispose()
        // Each single texture is released before its load task is disposed; the atlas and the
        // sprite trees are only disposed.
        overcastTextureTask.requireTexture().release()
        overcastTextureTask.dispose()
        starTextureTask.requireTexture().release()
        starTextureTask.dispose()
        waveTextureTask.requireTexture().release()
        waveTextureTask.dispose()
        rainTextureTask.requireTexture().release()
        rainTextureTask.dispose()
        snowTextureTask.requireTexture().release()
        snowTextureTask.dispose()
        landscapeShareTask.dispose()
        aircraftsTask.dispose()
        rainbowTextureTask.requireTexture().release()
        rainbowTextureTask.dispose()
        // The composite is disposed last, after all its children.
        tasks.dispose()
    }
}
