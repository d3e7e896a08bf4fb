package rs.lib.mp.task

import rs.lib.mp.thread.ThreadController

/**
 * Builds a task on another thread and runs it there; this task finishes the same way on the thread that
 * started it.
 */
open class ThreadTask(private val threadController: ThreadController, private val builder: TaskBuilder) : Task() {
    private var task: Task? = null

    override fun doStart() {
        // Taken on the starting thread, so the result is handed back to it.
        val origin = ThreadController.current()
        threadController.post {
            val t = builder.build()
            task = t
            t.onFinishSignal.add { origin.post { onTaskFinish(t) } }
            t.start()
        }
    }

    private fun onTaskFinish(t: Task) {
        // This task may have been cancelled meanwhile; a late result is dropped.
        if (isFinished()) return
        val error = t.getError()
        when {
            t.isCancelled() -> cancel()
            error != null -> errorFinish(error)
            else -> done()
        }
    }

    override fun doCancel() {
        // Before the inner task is built nothing is cancelled; its later result is dropped by
        // onTaskFinish.
        val t = task ?: return
        threadController.post {
            if (t.isRunning()) t.cancel()
        }
    }

    /**
     * The task built on the other thread, once it has been built.
     */
    fun getTask(): Task? = task
}
