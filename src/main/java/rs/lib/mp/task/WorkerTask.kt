package rs.lib.mp.task

import rs.lib.mp.thread.ThreadController

/**
 * Runs [doRun] on the worker's thread, then finishes on the thread that created the task.
 */
abstract class WorkerTask(private val workerController: ThreadController) : Task() {
    /**
     * The controller of the thread that created this task; results are handed back through it.
     */
    val threadController: ThreadController = ThreadController.current()

    protected abstract fun doRun()

    override fun doStart() {
        workerController.post {
            doRun()
            threadController.post {
                if (!isFinished()) done()
            }
        }
    }
}
