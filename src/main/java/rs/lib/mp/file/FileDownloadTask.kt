package rs.lib.mp.file

import rs.lib.mp.task.CompositeTask

/**
 * Downloads [url] into the folder [dir] with a [FileLoadTask]; a builder set with [setBuilder] gives a load
 * task that checks for files at hand and handles the downloaded one.
 */
open class FileDownloadTask(val url: String, val dir: MpFile) : CompositeTask() {
    /**
     * A second folder where the files may be at hand already.
     */
    var extraLoadDir: MpFile? = null

    /**
     * True when the user asked for this download, e.g. with a retry after an error.
     */
    var manual = false

    /**
     * The default is a plain load task, which always downloads.
     */
    private var builder: () -> FileLoadTask = { FileLoadTask() }
    private var loadTask: FileLoadTask? = null

    /**
     * The downloaded file, once the download has finished well.
     */
    val resultFile: MpFile?
        get() = loadTask?.resultFile

    fun setBuilder(builder: () -> FileLoadTask) {
        this.builder = builder
    }

    /**
     * The load task is built at init rather than in the constructor, so extraLoadDir and
     * setBuilder count when they are set before then.
     */
    override fun doInit() {
        val task = builder()
        task.url = url
        task.dir = dir
        task.secondaryDir = extraLoadDir
        // Kept so resultFile can read it; until init, resultFile is null.
        loadTask = task
        add(task)
    }
}
