/*
 * Loads a texture atlas in two parts: the atlas image and its .bin description, loaded as an
 * FbTextureAtlas. Both loads run as children of an inner CompositeTask. When that inner task
 * finishes without cancellation or error, a ManualTask is added to this task and an action is
 * posted to the renderer's thread. That action builds the PixiRenderTarget from the texture and
 * the description, then marks the ManualTask done. The sources come either from a path, to which
 * .png and .bin are appended, or from a pair of resource locators. requestAtlas can also build the
 * atlas on the caller's thread once both loads have succeeded.
 */
package rs.lib.mp.pixi

import fb.FbLoadTask
import fb.FbLoadTaskFactory
import fb.MpFbTextureAtlas
import core.AppLog
import resource.PathResourceLocator
import resource.ResourceLocator
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

class TextureAtlasLoadTask : CompositeTask {
    private var path: String? = null
    private lateinit var mainTask: CompositeTask
    private lateinit var atlas: PixiRenderTarget
    @JvmField
    var quality: Int = -1
    @JvmField
    var scale: Float = 1.0f
    private lateinit var textureTask: TextureLoadTask
    private lateinit var binLoadTask: FbLoadTask
    var priority = 1
    /**
     * Applied only in the locator branch of doInit.
     */
    private var smoothing = false

    fun interface AtlasCallback {
        fun onResult(atlas: PixiRenderTarget?)
    }

    /**
     * Index of the variant folder, for atlases whose variants are stored in separate folders.
     */
    @JvmField
    var variantIndex: Int = -1

    /**
     * Extension of the atlas image; only "png" gives a texture path.
     */
    private var extension: String = "png"

    /**
     * Cleared on every doInit and set only when extension is "png".
     */
    private var pngPath: String? = null

    private lateinit var renderer: MpPixiRenderer

    /**
     * Set only by the locator constructor; the png locator is used when no path is set, and the
     * bin locator must then be non-null.
     */
    private var pngLocator: ResourceLocator? = null
    private var binLocator: ResourceLocator? = null

    private val mainTaskListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled inner task schedules nothing, and an errored one is only logged, so no
            // atlas is ever built in either case.
            if (mainTask.isCancelled()) return
            if (mainTask.getError() != null) {
                AppLog.log("TextureAtlasLoadTask error=${mainTask.getError()}, path=${path}")
                return
            }
            // The ManualTask becomes a child of this task, and only CreateAtlasAction marks it
            // done, after the atlas has been assigned on the renderer thread.
            val glTask = ManualTask()
            glTask.setName("TextureAtlasLoadTask, glTask")
            add(glTask)
            renderer.getThread().post(CreateAtlasAction(this@TextureAtlasLoadTask, glTask))
        }
    }


    constructor (renderer: MpPixiRenderer, path: String, priority: Int) : super() {
        this.renderer = renderer
        setName("TextureAtlasLoadTask, path=" + path)
        this.priority = priority
        setPath(path)
    }

    /**
     * Leaves path null, so doInit takes the locator branch.
     */
    constructor(renderer: MpPixiRenderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, priority: Int) : super() {
        this.renderer = renderer
        pngLocator = pngResourceLocator
        binLocator = binResourceLocator
        this.priority = priority
    }


    override fun doDispose() {
        if (isSuccess()) {
            getAtlas().dispose()
        }
        // Unfinished child loads are cancelled, and the loaded texture is disposed even when no
        // atlas was built.
        textureTask.let {
            if (!it.isFinished()) it.cancel()
            it.texture?.dispose()
        }
        binLoadTask.let {
            if (!it.isFinished()) it.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (PixiConfig.debug) AppLog.log("TextureAtlasLoadTask.doFinish(), path=${path}, name=${getName()}")
    }

    override fun doInit() {
        pngPath = null
        var atlasPath: String? = path
        val locator: ResourceLocator? = pngLocator
        // With neither source, nothing is scheduled and mainTask stays unset.
        if (atlasPath == null && locator == null) return
        if (this.renderer.isDisposed()) {
            cancel()
            return
        }
        mainTask = CompositeTask()
        mainTask.setName("TextureAtlasLoadTask.mainTask")
        // A variant folder goes between the parent path and the file name. For example,
        // "atlas/sky" with variantIndex 1 becomes "atlas/" + folder name 1 + "/sky", and a path
        // with no slash just gets the folder as a prefix. Variants need a path, hence the null
        // check.
        if (this.variantIndex != -1) {
            checkNotNull(atlasPath)
            var parentPath: String? = null
            val slashIndex = atlasPath.lastIndexOf("/")
            if (slashIndex != -1) {
                parentPath = atlasPath.substring(0, slashIndex)
                atlasPath = atlasPath.substring(slashIndex + 1)
            }

            atlasPath = TextureVariants.getFolderNames()[this.variantIndex] + "/" + atlasPath
            if (parentPath != null) {
                atlasPath = parentPath + "/" + atlasPath
            }
        }
        if (atlasPath != null) {
            // For any other extension, this branch creates no texture loader.
            if ("png" == extension) {
                pngPath = atlasPath + ".png"
            }

            // png atlas
            pngPath?.let {
                var textureLoadTask = PixiLoaderFactory.createFromLocator(this.renderer, PathResourceLocator(it))
                textureLoadTask.setPriority(this.priority)
                textureLoadTask.setQuality(this.quality)
                textureTask = textureLoadTask
                mainTask.add(textureLoadTask)
            }
            // bin atlas description
            var binPath = atlasPath + ".bin"
            val binLoadTask: FbLoadTask = FbLoadTaskFactory.create(PathResourceLocator(binPath), "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        } else if (locator != null) {
            setName("TextureAtlasLoadTask, pngResourceId=" + locator)
            val textureLoadTask = PixiLoaderFactory.createFromLocator(this.renderer, locator)
            textureLoadTask.setPriority(this.priority)
            textureLoadTask.setQuality(this.quality)
            textureLoadTask.setSmoothing(this.smoothing)
            this.textureTask = textureLoadTask
            mainTask.add(textureLoadTask)
            val binResourceLocator = checkNotNull(binLocator)
            val binLoadTask = FbLoadTaskFactory.create(binResourceLocator, "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        }

        // The finish of mainTask triggers mainTaskListener, which schedules atlas creation.
        mainTask.onFinishCallback = mainTaskListener
        add(mainTask)
    }

    private fun createAtlas(fbAtlas: MpFbTextureAtlas): PixiRenderTarget {
        // The texture gets the variant index, scale and source path (null in the locator case)
        // before it is wrapped with the decoded description.
        val texture = textureTask.requireTexture()
        texture.setVariantIndex(this.variantIndex)
        texture.setScale(this.scale)
        texture.setSourcePath(this.path)
        return PixiRenderTarget(texture, fbAtlas)
    }

    private fun deliverAtlas(callback: AtlasCallback) {
        // If the task already succeeded, the stored atlas is returned. Otherwise the atlas is
        // built here on the caller's thread when both loads succeeded, and null is delivered when
        // either did not.
        if (isSuccess()) {
            callback.onResult(getAtlas())
            return
        }
        val binLoadTask = this.binLoadTask

        if (!binLoadTask.isSuccess()) {
            callback.onResult(null)
            return
        }
        if (!textureTask.isSuccess()) {
            callback.onResult(null)
            return
        }
        this.atlas = createAtlas(binLoadTask.getResult() as MpFbTextureAtlas)
        // As in CreateAtlasAction, binLoadTask is dropped from mainTask once its result has been
        // used.
        mainTask.remove(binLoadTask)
        callback.onResult(getAtlas())
    }


    fun getPath(): String? {
        return path
    }

    fun setPath(value: String?) {
        path = value
        // The task name follows the path so log lines show which atlas they concern.
        setName("TextureAtlasLoadTask, path=" + path)
    }

    fun setSmoothing(value: Boolean) {
        smoothing = value
    }

    /**
     * Returns the loaded atlas; throws if it has not been created yet.
     */
    fun getAtlas(): PixiRenderTarget {
        return this.atlas
    }

    /**
     * Calls back at once with the atlas, or with null when it cannot be built
     * because the texture or the bin loading has not succeeded.
     * @param callback
     */
    fun requestAtlas(callback: AtlasCallback) {
        deliverAtlas(callback)
    }

    /**
     * Posted to the renderer's thread. A cancelled or disposed task skips the build, and glTask is
     * marked done only after the atlas is assigned.
     */
    private class CreateAtlasAction(
        val task: TextureAtlasLoadTask,
        val glTask: ManualTask,
    ) : () -> Unit {
        override fun invoke() {
            if (task.isCancelled()) return
            if (task.isDisposed()) return
            val binLoadTask: FbLoadTask = task.binLoadTask
            val fbAtlas: MpFbTextureAtlas = binLoadTask.getResult() as MpFbTextureAtlas

            task.atlas = task.createAtlas(fbAtlas)
            task.mainTask.remove(task.binLoadTask)
            glTask.done()
        }
    }

    companion object

}
