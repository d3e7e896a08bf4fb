package rs.lib.mp.pixi

import fb.MpFbDisplayObject
import fb.MpFbDobTreeLoadTask
import fb.MpFbLoaderFactory
import file.PathLocator
import rs.lib.mp.task.Task

class SpriteTreeDiskLoadTask(
    renderer: MpPixiRenderer,
    private val path: String,
    private val textureScaleLevel: Int
) : RenderTask(renderer) {

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }

    private lateinit var textureLoadTask: TextureLoadTask
    private lateinit var dobTreeTask: MpFbDobTreeLoadTask
    private var dobTree: MpFbDisplayObject? = null

    /**
     * Checked after super.doFinish: a task that never started has nothing to dispose, and a failed
     * one releases only the texture, which may already exist.
     */
    override fun doFinish(e: Task) {
        super.doFinish(e)
        if (!this.isStarted) return
        if (!isSuccess) {
            if (::textureLoadTask.isInitialized) {
                textureLoadTask.texture.dispose()
            }
            return
        }
        // On success both subtasks were added in doInit, so both lateinit fields are initialized.
        val tree = dobTreeTask.result as MpFbDisplayObject
        dobTree = tree
        val texture = textureLoadTask.texture
        texture.setSourcePath(path)
        spriteTree = SpriteTree(texture, tree)
    }


    /**
     * A disposed renderer cancels the load before any subtask is created, so neither lateinit
     * field is set.
     */
    override fun doInit() {
        if (renderer.isDisposed()) {
            cancel()
            return
        }
        // Both files share the base path and differ only by extension: the texture in .png, the
        // display tree in .bin.
        this.textureLoadTask = PixiLoaderFactory.createFromLocator(renderer, PathLocator("$path.png")).also { task ->
            task.setScaleLevel(textureScaleLevel)
            add(task)
        }
        this.dobTreeTask = MpFbLoaderFactory.createTask(PathLocator("$path.bin"), "FbDisplayObject").also {
            add(it)
        }
    }

    override fun toString(): String {
        return "${super.toString()}, path=$path"
    }


}
