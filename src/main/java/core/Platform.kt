package core

import androidx.work.WorkManager
import rs.lib.android.system.FileDownloadWorker
import rs.lib.mp.thread.ThreadController

/**
 * The app's threads and clock.
 */
object Platform {
    /**
     * Created once, together with this object.
     */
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
     * A seed for a random generator, another on every call.
     */
    @JvmStatic
    fun randomSeed(): Long = System.nanoTime()

    /**
     * An id of the calling thread: things kept per thread (a renderer's stage) are found under it.
     */
    @JvmStatic
    fun uniqueId(): Long = Thread.currentThread().id

    /**
     * When the user last did something in the app (a tap on a menu, say), in milliseconds; 0 before that.
     */
    @JvmStatic
    var lastUserActionTime = 0L
        private set

    @JvmStatic
    fun onUserAction() {
        // Stored in the same milliseconds as currentTimeMillis.
        lastUserActionTime = currentTimeMillis()
    }

    /**
     * Runs [block] on the app's thread, where the model and its tasks live, after what that thread is doing now.
     */
    @JvmStatic
    fun runWhenReady(block: () -> Unit) {
        // The block is queued, even when called on that thread already.
        getThreadController().post(block)
    }

    /**
     * Cancels the file downloads that WorkManager holds and has not finished.
     */
    @JvmStatic
    fun cancelPendingDownloads() {
        // Only work tagged with FileDownloadWorker.TAG is cancelled.
        WorkManager.getInstance(AndroidApp.getContext()).cancelAllWorkByTag(FileDownloadWorker.TAG)
    }
}
