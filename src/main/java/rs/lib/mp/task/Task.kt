package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.event.Signal

/**
 * A piece of work that starts, runs and finishes once: with success, with an error or cancelled. A task that
 * lets the user retry after an error can be started again from that error with [retry].
 *
 * [start] calls [doInit], then [doStart]; the work ends with [done], [errorFinish] or [cancel], which call
 * [doFinish], then [onFinishCallback], then [onFinishSignal]'s listeners.
 */
open class Task {
    fun interface Callback {
        fun onFinish(event: TaskEvent)
    }

    private var name: String? = null
    private var started = false
    private var running = false
    private var finished = false
    private var cancelled = false
    private var disposed = false
    private var error: RsError? = null
    private var userCanRetryAfterError = false

    var onFinishCallback: Callback? = null
    val onStartSignal = Signal<TaskEvent>()
    val onFinishSignal = Signal<TaskEvent>()

    fun getName(): String? = name

    fun setName(value: String?) {
        name = value
    }

    fun isStarted(): Boolean = started

    fun isRunning(): Boolean = running

    fun isFinished(): Boolean = finished

    fun isCancelled(): Boolean = cancelled

    fun isDisposed(): Boolean = disposed

    /**
     * A cancelled task or one with an error is finished but not a success.
     */
    fun isSuccess(): Boolean = finished && !cancelled && error == null

    fun getError(): RsError? = error

    fun setError(value: RsError?) {
        error = value
    }

    fun isUserCanRetryAfterError(): Boolean = userCanRetryAfterError

    fun setUserCanRetryAfterError(value: Boolean) {
        userCanRetryAfterError = value
    }

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallback = Callback(callback)
    }

    /**
     * Calls [block] with this task once it has finished, or at once when it has.
     */
    fun runWhenFinished(block: (Task) -> Unit) {
        if (finished) block(this) else onFinishSignal.addOnce { block(this) }
    }

    /**
     * Starts the task; a task that has started already is left as it is.
     */
    fun start() {
        if (started) return
        started = true
        running = true
        // Start listeners run before doInit.
        onStartSignal.dispatch(TaskEvent(this))
        doInit()
        // doInit may finish the task itself; doStart is then skipped.
        if (!finished) doStart()
    }

    fun done() {
        finish()
    }

    fun errorFinish(e: RsError) {
        error = e
        finish()
    }

    fun cancel() {
        // Cancelling a finished task keeps its result and calls no doCancel.
        if (finished) return
        cancelled = true
        doCancel()
        finish()
    }

    /**
     * Starts again a task that finished with an error; [manual] tells that the user asked for it.
     */
    fun retry(manual: Boolean = true) {
        // Throws IllegalStateException for a task that succeeded, was cancelled or has not
        // finished.
        check(finished && error != null && !cancelled) { "retry() of a task without an error, name=$name" }
        error = null
        finished = false
        // started stays true, so start() cannot run it again; retry() is the only way back.
        running = true
        doRetry(manual)
    }

    fun dispose() {
        if (disposed) return
        // A running task is cancelled first, so its finish listeners run before doDispose.
        if (running) cancel()
        disposed = true
        doDispose()
    }

    private fun finish() {
        // Finishing is one-shot per run: the callback and listeners run once.
        if (finished) return
        finished = true
        running = false
        val event = TaskEvent(this)
        doFinish(event)
        onFinishCallback?.onFinish(event)
        onFinishSignal.dispatch(event)
    }

    protected open fun doInit() {
    }

    protected open fun doStart() {
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    protected open fun doCancel() {
    }

    protected open fun doRetry(manual: Boolean) {
        // By default a retry runs doStart again, without doInit.
        doStart()
    }

    protected open fun doDispose() {
    }

    override fun toString(): String = "${javaClass.simpleName}(name=$name)"

    /**
     * Marks a finishing task as cancelled, for a task whose work was cancelled underneath it.
     */
    protected fun setCancelled(value: Boolean) {
        cancelled = value
    }
}
