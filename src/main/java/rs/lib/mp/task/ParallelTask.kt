package rs.lib.mp.task

/**
 * A composite whose children all start together.
 */
open class ParallelTask : CompositeTask()
