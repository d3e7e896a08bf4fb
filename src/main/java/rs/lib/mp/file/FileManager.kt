package rs.lib.mp.file

import rs.lib.mp.task.Task

object FileManager {
    /**
     * A task that must finish before files are downloaded, or null when nothing needs preparing: the app's
     * cache folder is always at hand here and a download makes the folders it writes to.
     */
    fun createPrepareTask(): Task? = null
}
