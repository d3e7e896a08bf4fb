package core

import rs.lib.mp.thread.ThreadController

/**
 * The app's threads and clock.
 */
object Platform {
    private val workerThreadController = ThreadController.create("worker")

    @JvmStatic
    fun getMainThreadController(): ThreadController = ThreadController.main

    /**
     * The thread that the app's model and windows run on.
     */
    @JvmStatic
    fun getThreadController(): ThreadController = ThreadController.main

    @JvmStatic
    fun getWorkerThreadController(): ThreadController = workerThreadController

    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * An id of the calling thread: things kept per thread (a renderer's stage) are found under it.
     */
    @JvmStatic
    fun uniqueId(): Long = Thread.currentThread().id
}
