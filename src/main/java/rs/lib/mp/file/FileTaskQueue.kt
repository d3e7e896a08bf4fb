package rs.lib.mp.file

import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task

/**
 * Lets a file task wait until the one registered before it has finished.
 */
object FileTaskQueue {
    private var lastTask: Task? = null

    fun register(task: Task) {
        // Only the latest task is kept; registering replaces the one before, even while it still
        // runs.
        lastTask = task
    }

    /**
     * A task that finishes when the last registered task does, or null when that one is not running; each
     * caller gets a task of its own, so each may set its callback.
     */
    fun getPendingTask(): Task? {
        val task = lastTask ?: return null
        if (task.isFinished()) return null
        val waitTask = ManualTask()
        waitTask.setName("FileTaskQueue.pendingTask, $task")
        // addOnce drops the listener after it fires, so finished waiters do not pile up.
        task.onFinishSignal.addOnce { waitTask.done() }
        return waitTask
    }
}
