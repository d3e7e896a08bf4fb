package rs.lib.mp.task

import android.os.Handler
import android.os.Looper
import rs.lib.mp.RsError

/**
 * Runs [task] and finishes with a "timeout" error when it has not finished within [timeoutMs]; the time-out only
 * ends the wait, [task] goes on. Cancelling this task cancels [task].
 */
class TimeoutTask(private val timeoutMs: Long, private val task: Task) : CompositeTask() {
    /**
     * The time-out runs on the creating thread's looper, the main one when it has none.
     */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    private val timeout = Runnable {
        if (isRunning()) errorFinish(RsError("timeout", "Timeout", "${task.getName()} did not finish in $timeoutMs ms"))
    }

    override fun doInit() {
        // Added in doInit so the child starts in super.doStart, after the time-out is posted.
        add(task)
    }

    override fun doStart() {
        handler.postDelayed(timeout, timeoutMs)
        super.doStart()
    }

    override fun doFinish(e: TaskEvent) {
        // Any finish, success, error, time-out or cancel, removes the pending time-out.
        handler.removeCallbacks(timeout)
    }
}
