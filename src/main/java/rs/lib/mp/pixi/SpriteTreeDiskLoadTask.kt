/*
 * Loads a sprite tree from disk as two child tasks, path.png for the texture at the given scale
 * level and path.bin for the descriptor tree, then builds a SpriteTree from both once they finish.
 * On failure the partly loaded texture is disposed instead.
 */
package rs.lib.mp.pixi

import fb.MpFbDisplayObject
import fb.FbLoadTask
import fb.FbLoadTaskFactory
import resource.PathResourceLocator
import rs.lib.mp.task.TaskEvent

class SpriteTreeDiskLoadTask(
    renderer: MpPixiRenderer,
    private val path: String,
    private val textureScaleLevel: Int
) : RenderTask(renderer) {

    init {
        setName("SpriteTreeDiskLoadTask(), path=$path")
    }

    private lateinit var textureLoadTask: TextureLoadTask
    private lateinit var dobTreeTask: FbLoadTask
    private var dobTree: MpFbDisplayObject? = null

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Nothing to build when the task never started.
        if (!this.isStarted()) return
        if (!isSuccess()) {
            // doInit may cancel before creating the texture task, so the lateinit field can still
            // be unset.
            if (::textureLoadTask.isInitialized) {
                textureLoadTask.texture?.dispose()
            }
            return
        }
        val tree = dobTreeTask.getResult() as MpFbDisplayObject
        dobTree = tree
        val texture = textureLoadTask.requireTexture()
        // The texture records the base path without extension.
        texture.setSourcePath(path)
        spriteTree = SpriteTree(texture, tree)
    }


    override fun doInit() {
        if (renderer.isDisposed()) {
            cancel()
            return
        }
        this.textureLoadTask = PixiLoaderFactory.createFromLocator(renderer, PathResourceLocator("$path.png")).also { task ->
            task.setScaleLevel(textureScaleLevel)
            add(task)
        }
        this.dobTreeTask = FbLoadTaskFactory.create(PathResourceLocator("$path.bin"), "FbDisplayObject").also {
            add(it)
        }
    }

    override fun toString(): String {
        return "${super.toString()}, path=$path"
    }


}
