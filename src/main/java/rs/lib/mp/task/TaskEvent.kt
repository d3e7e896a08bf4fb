/*
 * Carries its task to both start and finish listeners; its type is always "finish".
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event

class TaskEvent(private val task: Task) : Event("finish") {
    fun getTask(): Task = task
}
