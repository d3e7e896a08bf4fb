package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs posted work on one thread: the main Looper's for [main], a thread of its own for every other one.
 */
open class ThreadController protected constructor(val name: String) {
    /**
     * One daemon thread per controller runs its posts in order; it marks itself so current()
     * returns this controller there.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread({ current.set(this); r.run() }, name).apply { isDaemon = true }
    }

    open fun post(block: () -> Unit) {
        executor.execute(block)
    }

    fun post(runnable: Runnable) {
        post { runnable.run() }
    }

    /**
     * The mark is thread-local, so this is true only on the controller's own thread.
     */
    open fun isThread(): Boolean = current.get() === this

    fun checkThread() {
        check(isThread()) { "Not on the thread of $name, but on ${Thread.currentThread().name}" }
    }

    fun assertThread() {
        checkThread()
    }

    private class MainThreadController : ThreadController("main") {
        override fun post(block: () -> Unit) {
            // Posts go to the main Looper, in order, through a new Handler each time.
            Handler(Looper.getMainLooper()).post(block)
        }

        /**
         * The main thread is known by its Looper, as it has no mark.
         */
        override fun isThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
    }

    companion object {
        private val current = ThreadLocal<ThreadController>()

        @JvmStatic
        val main: ThreadController = MainThreadController()

        /**
         * A new controller with a thread of its own.
         */
        @JvmStatic
        fun create(name: String): ThreadController = ThreadController(name)

        /**
         * The controller of the calling thread; the main one for a thread that has none.
         */
        @JvmStatic
        fun current(): ThreadController = current.get() ?: main
    }
}
