package rs.lib.mp.task

import rs.lib.mp.event.EventListener

/**
 * Runs its children and finishes when all of them have. A child's error finishes the composite with that error
 * and cancels the children still running, unless the child was added as one that can fail. A "successive" child starts only after the children added before it
 * have finished; the others start together.
 */
open class CompositeTask : Task() {
    private val children = ArrayList<Task>()
    private val successive = HashSet<Task>()
    private val failureTolerant = HashSet<Task>()

    /**
     * One listener instance for all children, so remove() can detach it again.
     */
    private val childFinishListener = EventListener<TaskEvent> { onChildFinish(it.getTask()) }

    fun add(task: Task, canFail: Boolean = false, mode: String = PARALLEL) {
        children.add(task)
        if (mode == SUCCESSIVE) successive.add(task)
        if (canFail) failureTolerant.add(task)
        task.onFinishSignal.add(childFinishListener)
        // A child added while the composite runs starts at once, if its place in the order allows.
        if (isRunning()) startChildren()
    }

    fun remove(task: Task) {
        task.onFinishSignal.remove(childFinishListener)
        children.remove(task)
        successive.remove(task)
        failureTolerant.remove(task)
        // Removing the last unfinished child finishes the composite.
        if (isRunning()) finishIfAllDone()
    }

    override fun doStart() {
        startChildren()
        // With no children, or only finished ones, the composite finishes at once.
        finishIfAllDone()
    }

    private fun startChildren() {
        for (child in children.toList()) {
            // A child added while the composite is being cancelled is not started.
            if (!isRunning() || isCancelled()) return
            if (child.isStarted()) continue
            // Children start in list order, so returning here also holds back every later child,
            // parallel or not, until this one can start.
            if (child in successive && children.takeWhile { it !== child }.any { !it.isFinished() }) return
            child.start()
        }
    }

    private fun onChildFinish(child: Task) {
        // Finishes that come after the composite ended are ignored, including those of the
        // children it cancelled itself.
        if (!isRunning()) return
        val error = child.getError()
        if (error != null && child !in failureTolerant) {
            // Finished first: the children cancelled below must not finish this composite as a success.
            errorFinish(error)
            for (other in children.toList()) {
                if (other !== child && other.isRunning()) other.cancel()
            }
            return
        }
        startChildren()
        finishIfAllDone()
    }

    private fun finishIfAllDone() {
        if (isRunning() && children.all { it.isFinished() }) done()
    }

    override fun doCancel() {
        for (child in children.toList()) {
            if (child.isRunning()) child.cancel()
        }
    }

    override fun doRetry(manual: Boolean) {
        for (child in children.toList()) {
            // Only children that finished with an error run again; the others keep their result.
            if (child.isFinished() && child.getError() != null) child.retry(manual)
        }
        finishIfAllDone()
    }

    companion object {
        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"
    }
}
