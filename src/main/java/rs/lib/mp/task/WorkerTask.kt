package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController

/**
 * Runs [doRun] on the worker's thread, then finishes on the thread that created the task: with the [RsError] that
 * [doRun] threw, or else after [doRunFinish].
 */
abstract class WorkerTask(private val workerController: ThreadController) : Task() {
    /**
     * The controller of the thread that created this task; results are handed back through it.
     */
    val threadController: ThreadController = ThreadController.current()

    protected abstract fun doRun()

    /**
     * Runs on [threadController]'s thread after a [doRun] that threw no error, before the task finishes.
     */
    protected open fun doRunFinish() {
    }

    override fun doStart() {
        workerController.post {
            val error = try {
                doRun()
                null
            } catch (e: RsError) {
                e
            }
            threadController.post {
                // Finished or cancelled while the work ran: the result is dropped and doRunFinish
                // is not called.
                if (isFinished()) return@post
                if (error != null) {
                    errorFinish(error)
                    return@post
                }
                doRunFinish()
                // doRunFinish may finish the task itself.
                if (!isFinished()) done()
            }
        }
    }
}
