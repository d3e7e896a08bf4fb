/*
 * Makes a Task on demand; a lambda can stand in for it.
 */
package rs.lib.mp.task

fun interface TaskBuilder {
    fun build(): Task
}
