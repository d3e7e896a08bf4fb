/*
 * Downloads a sprite-tree zip from a remote directory and loads its bin file on the renderer
 * thread, storing the parsed tree in this task's spriteTree. At init the outer task adds a
 * ThreadTask on the main-thread controller, which builds an inner SpriteTreeLoadTask. The inner
 * task waits for any pending FileTaskQueue task, then registers itself and runs
 * SpriteTreeDownloadTask. It then finds the bin file in the cache dir or the extra cache dir and
 * adds a SpriteTreeDiskLoadTask on the renderer thread. Retries rebuild the main-thread task with
 * a manual flag. With DebugFlags enabled, a static map keyed by zip URL reports two tasks for the
 * same URL on the same renderer hash.
 */
package rs.lib.mp.pixi

import core.AppLog
import core.DebugFlags
import core.Platform
import i18n.LocalizedStrings
import errors.ErrorReporter
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileSystem
import rs.lib.mp.file.FileTaskQueue
import rs.lib.mp.file.MpFile
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import java.util.concurrent.ConcurrentHashMap

class SpriteTreeRemoteLoadTask(renderer: MpPixiRenderer, fileName: String, version: Int, dirUrl: String, dirPath: String) :
    RenderTask(renderer) {
    /**
     * Read only when zipUrl is first computed; a non-zero value is added as a query string.
     */
    var retryCount = 0
    private var mainThreadTask: ThreadTask? = null
    val onLoadStarted = Signal<Any?>()
    /**
     * Lazy, so it is fixed at first use; fileName "tree", version 5 and dirUrl "d" give
     * "d/tree_5.zip", or "d/tree_5.zip?2" if retryCount was 2.
     */
    private val zipUrl by lazy {
        var result = "${fileName}_$version.zip"
        result = "$dirUrl/$result"
        if (retryCount != 0) result += "?$retryCount"
        result
    }

    var priority: Int = 2
    private val cacheDir: MpFile
    /**
     * Stays null when FileSystem reports no extra cache dir path; then the bin file is looked for
     * only in cacheDir.
     */
    private var extraLoadDir: MpFile? = null
    val fileName = fileName
    private val version = version

    /**
     * Captured only with DebugFlags enabled; a later duplicate task attaches this stack to its
     * error report.
     */
    private var creationStack: RuntimeException? = null

    private var stageName: String? = null

    init {
        // Construction must happen on the renderer thread, and the renderer's stage must be set
        // when DebugFlags are enabled.
        renderer.getThread().assertThread()
        cacheDir = MpFile(FileSystem.getCacheDir(), dirPath)
        val extraCacheDirPath = FileSystem.getExtraCacheDirPath()
        if (extraCacheDirPath != null) {
            extraLoadDir =
                MpFile(extraCacheDirPath, dirPath)
        }
        if (DebugFlags.enabled) {
            creationStack = RuntimeException()
            stageName = (renderer.stage ?: error("Required value was null.")).name
        }
        setUserCanRetryAfterError(true)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // The map is only filled with DebugFlags enabled, so it is only cleared then.
        if (DebugFlags.enabled) {
            pendingByUrl.remove(zipUrl)
        }
        if (this.isCancelled()) {
            // A cancelled outer task also cancels a main-thread task that is still running; the
            // reference is dropped in every case.
            val mainThreadTask = this.mainThreadTask
            if (mainThreadTask != null && mainThreadTask.isRunning()) {
                AppLog.log("Before mainThreadTask.cancel()")
                mainThreadTask.cancel()
            }
        }
        mainThreadTask = null
    }

    override fun doInit() {
        setName("SpriteTreeDownloadTask(), $zipUrl")
        val stage = renderer.stage ?: error("Required value was null.")
        if (DebugFlags.enabled) {
            creationStack = RuntimeException()
            stageName = stage.name
            val pending =
                pendingByUrl[zipUrl]
            // A duplicate is only reported, not stopped; this task then replaces the map entry.
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                with(ErrorReporter) {
                    setExtra("stageName", stageName)
                    setExtra("zipUrl", zipUrl)
                    setExtra("pending.finished", pending.isFinished())
                    setExtra("pending.cancelled()", pending.isCancelled())
                    setExtra("pending.error", "${pending.getError()}")
                    setExtra("renderer.hash", renderer.hashCode())
                    setExtra("pending.renderer.hash", pending.renderer.hashCode())
                    pending.creationStack?.let { setExtra("pending.stack", AppLog.formatStackTrace(it, true)) }
                    report(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
                }
            }
            pendingByUrl[zipUrl] = this
        }
        val localTask = ThreadTask(Platform.getMainThreadController(), LoadTaskFactory())
        localTask.setName("SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl")
        localTask.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                // Cancellation of the first main-thread task is passed up to the outer task,
                // unless the outer task is already cancelled.
                if (!this@SpriteTreeRemoteLoadTask.isCancelled() && localTask.isCancelled()) {
                    this@SpriteTreeRemoteLoadTask.cancel()
                }
            }
        }
        add(localTask)
        mainThreadTask = localTask
    }

    /**
     * Clears the previous error and refuses to run while the last main-thread task is still
     * running. It then adds a fresh task built with the manual flag; this one gets no cancel
     * callback.
     */
    override fun doRetry(manual: Boolean) {
        setError(null)
        if (mainThreadTask?.isRunning() == true) {
            throw IllegalStateException("mainThreadTask is running.")
        }
        val factory = LoadTaskFactory()
        factory.setManual(manual)
        val localTask = ThreadTask(Platform.getMainThreadController(), factory)
        localTask.setName("SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl")
        add(localTask)
        mainThreadTask = localTask
    }

    /**
     * Each build call creates a new SpriteTreeLoadTask carrying the current manual flag.
     */
    private inner class LoadTaskFactory : TaskBuilder {
        private var manual = false
        override fun build(): Task {
            return SpriteTreeLoadTask(manual)
        }

        fun setManual(manual: Boolean) {
            this.manual = manual
        }
    }

    /**
     * Runs an optional wait on a pending file task, then the download, then the disk load on the
     * renderer thread, each added as a child of this composite task.
     */
    inner class SpriteTreeLoadTask(private val manual: Boolean) : CompositeTask() {
        private var diskTask: ThreadTask? = null

        /**
         * On success the parsed tree is handed to the outer task as spriteTree; a null tree
         * despite success is reported, not thrown.
         */
        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isSuccess()) {
                // Throws if the task succeeded without ever having added a disk load step.
                val diskTask = diskTask ?: error("Required value was null.")
                val diskLoadTask = diskTask.getTask() as SpriteTreeDiskLoadTask
                this@SpriteTreeRemoteLoadTask.spriteTree = diskLoadTask.spriteTree
                if (this@SpriteTreeRemoteLoadTask.spriteTree == null) {
                    with(ErrorReporter) {
                        setExtra("diskLoadTask.error", diskLoadTask.getError()?.toString())
                        setExtra("diskLoadTask.isSuccess", diskLoadTask.isSuccess())
                        setExtra("diskLoadTask.isStarted", diskLoadTask.isStarted())
                        report(IllegalStateException("spriteTree is null, while isSuccess"))
                    }
                }
            }
            this.diskTask = null
        }

        override fun doInit() {
            setName("LoadTask(), fileName=$fileName")
            val pendingFileTask = FileTaskQueue.getPendingTask()
            // When FileTaskQueue has a pending task, it is added as a child and the download is
            // added only from its finish callback.
            if (pendingFileTask != null) {
                pendingFileTask.onFinishCallback = object : Task.Callback {
                    override fun onFinish(event: TaskEvent) {
                        this@SpriteTreeLoadTask.onPendingTaskFinish()
                    }
                }
                add(pendingFileTask)
                return
            }
            addDownloadTask()
        }

        private fun onPendingTaskFinish() {
            addDownloadTask()
        }

        private fun addDownloadTask() {
            FileTaskQueue.register(this)

            val dnTask = SpriteTreeDownloadTask(
                fileName, version,
                zipUrl, MpFile(cacheDir.getPath())
            )
            dnTask.downloadTask.extraLoadDir = extraLoadDir
            dnTask.downloadTask.manual = manual
            dnTask.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    // A failed download adds no disk load step.
                    if (!dnTask.isSuccess()) {
                        return
                    }
                    // With cacheKey "k" and cacheDir "/c" the file is "/c/k.bin"; if that is
                    // missing it falls back to "<extra dir>/k.bin". Without an extra dir,
                    // existence is not checked.
                    val filePath = "/" + dnTask.cacheKey
                    var binFilePath = cacheDir.getPath() + filePath
                    val binFile = MpFile("$binFilePath.bin")
                    val extraLoadDir = extraLoadDir
                    if (extraLoadDir != null) {
                        if (!binFile.exists()) {
                            // bin file is missing in the cache dir, fall back to the extra load dir
                            binFilePath = extraLoadDir.getPath() + filePath
                            val extraBinFile = MpFile("$binFilePath.bin")

                            if (!extraBinFile.exists()) {
                                // missing in the extra load dir too
                                ErrorReporter.setExtra("filePath", binFilePath)
                                ErrorReporter.report(IllegalStateException("SpriteTree bin file missing even in cache"))
                                errorFinish(RsError("error", LocalizedStrings.get("Error")))
                                return
                            }
                        }
                    }
                    // A renderer disposed during the download ends the task with an error instead
                    // of scheduling the disk load on its thread.
                    if (renderer.isDisposed()) {
                        errorFinish(RsError("error", "Error"))
                        return
                    }
                    val context = renderer.getThread()
                    val taskFactory: TaskBuilder =
                        object : TaskBuilder {
                            override fun build(): Task {
                                // The disk load runs on the renderer thread, at the scale level of
                                // the season trees' art.
                                return SpriteTreeDiskLoadTask(renderer, binFilePath, 4)
                            }
                        }
                    // Stored in diskTask so doFinish can take the parsed tree from it.
                    val diskLoadTask =
                        ThreadTask(context, taskFactory)
                    add(diskLoadTask)
                    diskTask = diskLoadTask
                }
            }
            add(dnTask)
        }

        override fun doStart() {
            super.doStart()
            // Fires for every inner load task that starts, including ones built by a retry.
            this@SpriteTreeRemoteLoadTask.onLoadStarted.dispatch(null)
        }
    }

    override fun toString(): String {
        return "${super.toString()}, zipUrl=$zipUrl"
    }

    companion object {
        /**
         * Concurrent map from zipUrl to its running task, used only for the debug duplicate
         * report.
         */
        private val pendingByUrl = ConcurrentHashMap<String, SpriteTreeRemoteLoadTask>()
    }
}
