/*
 * Loads a texture from a file downloaded for a server path and timestamp. startLoading builds a
 * composite that runs a thread task: an optional file-manager prepare step, then the download,
 * whose finish callback stores the file path in bitmapPath. Only when that thread task succeeds
 * does loadBitmap add a bitmap load, which reads bitmapPath, to the same composite. loadTask
 * tracks the running composite for doCancel. Init and every retry start a new one.
 */
package app.landscape

import core.AppLog
import core.Platform
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileManager
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiLoaderFactory
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureTask(private val renderer: MpPixiRenderer, private val serverPath: String, private val timestamp: Long) : TextureLoadTask() {
    /**
     * Composite for the current attempt. It is cleared when that attempt finishes or is cancelled,
     * so doCancel only acts on a live attempt.
     */
    private var loadTask: CompositeTask? = null
    /**
     * Set only by applyDownloadResult; reading it before a download has recorded a file throws, as
     * the property is lateinit.
     */
    private lateinit var bitmapPath: String

    init {
        // Marks failures of this task as retryable by the user.
        setUserCanRetryAfterError(true)
    }

    private fun createDownloadTask(): FileDownloadTask {
        val task = AppdataFileDownloadTask(serverPath, timestamp)
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                // Only a finished download that was neither cancelled nor failed records its file
                // path.
                if (task.isCancelled()) return
                val e = task.getError()
                if (e != null) {
                    return
                }
                applyDownloadResult(task)
            }
        }
        return task
    }

    private fun applyDownloadResult(task: FileDownloadTask) {
        val file = task.resultFile
        // checkNotNull throws IllegalStateException if the download finished without a result
        // file.
        bitmapPath = checkNotNull(file).getPath()
    }

    private fun loadBitmap() {
        val texTask = PixiLoaderFactory.createFromPath(renderer, bitmapPath, texture)
        // The bitmap load is created for the current texture and gets the same flags as this task.
        texTask.setFlags(getFlags())
        texTask.setOnFinishCallbackFun {
            // The callback's task is cast to MpBitmapTextureLoadTask; any other loader type would
            // throw ClassCastException here.
            val texTask = it.getTask() as MpBitmapTextureLoadTask
            AppLog.info("task.isSuccess=" + texTask.isSuccess() + ", task.error=" + texTask.getError())
            if (texTask.isSuccess()) {
                val texture = texTask.requireTexture()
                // The factory keeps the server path, timestamp and flags, so the texture can later
                // be reloaded by a fresh AppdataTextureTask.
                texture.setLoadTaskFactory(TextureTaskCopy(texture, renderer, serverPath, timestamp, getFlags()))
                this.texture = texture
            }
        }
        // checkNotNull throws if the composite has already finished or been cancelled and has
        // cleared loadTask.
        checkNotNull(loadTask).add(texTask)
    }

    // Downloads the file, then loads the texture from the downloaded bitmap.
    private fun startLoading() {
        val task = CompositeTask()
        // Stored so doCancel can reach this attempt; a retry replaces it with a new composite.
        loadTask = task
        task.setName("AppdataTextureDownloadTask.loadTask")
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(e: TaskEvent) {
                // Cleared first, so a later doCancel ignores the finished composite.
                loadTask = null
                val error = task.getError()
                AppLog.info("loadTask.error=" + task.getError() + ", serverPath=" + serverPath + ", isCancelled=" + task.isCancelled())
                // A cancel ends quietly, while an error is passed to errorFinish to fail this
                // task.
                if (task.isCancelled()) return
                if (error != null) {
                    errorFinish(error)
                    return
                }
            }
        }
        val mainTask = ThreadTask(Platform.getThreadController(), object : TaskBuilder {
            override fun build(): Task {
                val task = CompositeTask()
                task.setName("AppdataTextureDownloadTask.c")
                // The prepare task is optional; when FileManager returns null, only the download
                // runs.
                val prepareTask = FileManager.createPrepareTask()

                if (prepareTask != null) {
                    task.add(prepareTask, false, "successive")
                }
                task.add(createDownloadTask(), false, "successive")
                return task
            }
        })
        mainTask.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                AppLog.info("mainTask.onFinishCallback(), mainTask.isSuccess=" + mainTask.isSuccess() + ", mainTask.isCancelled=" + mainTask.isCancelled())
                // A failed or cancelled thread task skips the bitmap load.
                if (!mainTask.isSuccess()) return
                loadBitmap()
            }
        }
        task.add(mainTask)
        // The composite becomes a child of this task before it is started.
        add(task)
        task.start()
    }

    override fun doInit() {
        // Init and retry both call startLoading, so a retry starts again from the download.
        startLoading()
    }

    override fun doRetry(manual: Boolean) {
        startLoading()
    }

    override fun doCancel() {
        if (loadTask != null) {
            // Only a running composite is cancelled, but the reference is dropped either way.
            if (loadTask!!.isRunning()) loadTask!!.cancel()
            loadTask = null
        }
    }

    /**
     * Attached to a loaded texture. create() builds a new AppdataTextureTask aimed at that same
     * texture, with the original flags.
     */
    class TextureTaskCopy(private val texture: Texture, private var renderer: MpPixiRenderer, private val serverPath: String, private val timestamp: Long, private val flags: Int) : TextureLoadTask.Factory() {
        override fun create(): TextureLoadTask {
            val task = AppdataTextureTask(renderer, serverPath, timestamp)
            task.texture = texture
            task.setFlags(flags)
            return task
        }
    }
}
