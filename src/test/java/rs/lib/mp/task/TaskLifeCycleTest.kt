/*
 * Drives the task framework's life cycle with ManualTask children and small anonymous tasks.
 * CompositeTask starts its children and finishes only after all of them, calling onFinishCallback
 * before it dispatches onFinishSignal. A child error ends the composite and cancels the other
 * children, cancel reaches running children, and retry reruns a failed composite. The last test
 * moves work onto other threads and checks that the finish arrives on the main thread, which needs
 * the main Looper idled between checks.
 */
package rs.lib.mp.task

import android.os.Looper
import core.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController

@RunWith(RobolectricTestRunner::class)
class TaskLifeCycleTest {
    /**
     * Idles the main Looper and sleeps 5 ms per round until the condition holds or 5 seconds pass,
     * then fails with "timed out". Under Robolectric, work posted back to the main Looper runs
     * only when the Looper is idled.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("timed out", condition())
    }

    @Test
    fun compositeFinishesAfterItsChildrenInOrder() {
        val events = ArrayList<String>()
        val composite = CompositeTask()
        val a = ManualTask()
        val b = ManualTask()
        val c = ManualTask()
        composite.add(a)
        composite.add(b)
        // c is added with the "successive" argument, so it waits for a and b, which start
        // together.
        composite.add(c, false, "successive")
        composite.onFinishCallback = Task.Callback { events.add("callback") }
        composite.onFinishSignal.add { events.add("signal") }
        composite.start()
        assertTrue(a.isStarted() && b.isStarted())
        assertFalse(c.isStarted())
        a.done()
        b.done()
        assertTrue(c.isStarted())
        assertFalse(composite.isFinished())
        c.done()
        assertTrue(composite.isSuccess())
        assertEquals(listOf("callback", "signal"), events)
    }

    @Test
    fun childErrorFinishesCompositeAndRetryRunsItAgain() {
        val composite = CompositeTask()
        val failing = object : Task() {
            var runs = 0
            // Fails on its first run and succeeds on any later run, so the same object can be
            // started again.
            override fun doStart() {
                runs++
                if (runs == 1) errorFinish(RsError("error", "first run fails")) else done()
            }
        }
        val other = ManualTask()
        composite.add(other)
        composite.add(failing)
        composite.start()
        // The child errors synchronously inside doStart, so the composite has already finished
        // when start returns.
        assertEquals("first run fails", composite.getError()?.message)
        assertTrue(composite.isFinished() && !composite.isSuccess())
        assertTrue(other.isCancelled())

        val retried = CompositeTask()
        retried.add(object : Task() {
            var runs = 0
            override fun doStart() {
                runs++
                if (runs == 1) errorFinish(RsError("error", "e")) else done()
            }
        })
        retried.setUserCanRetryAfterError(true)
        retried.start()
        assertTrue(retried.getError() != null)
        retried.retry()
        assertTrue(retried.isSuccess())
        assertNull(retried.getError())
    }

    @Test
    fun cancelReachesRunningChildren() {
        val composite = CompositeTask()
        val child = ManualTask()
        var finishedCancelled = false
        composite.add(child)
        // The flag is read inside the callback to prove the task is already marked cancelled when
        // it finishes.
        composite.onFinishCallback = Task.Callback { finishedCancelled = it.getTask().isCancelled() }
        composite.start()
        composite.cancel()
        assertTrue(finishedCancelled)
        assertTrue(child.isCancelled())
        assertFalse(composite.isSuccess())
    }

    @Test
    fun workerAndThreadTasksFinishOnTheStartingThread() {
        val main = Platform.getMainThreadController()
        var ranOnWorker = false
        val worker = object : WorkerTask(Platform.getWorkerThreadController()) {
            override fun doRun() {
                // True only when doRun runs off the main thread and on the worker controller's own
                // thread.
                ranOnWorker = !main.isThread() && Platform.getWorkerThreadController().isThread()
            }
        }
        var finishedOnMain = false
        worker.onFinishCallback = Task.Callback { finishedOnMain = main.isThread() }
        worker.start()
        idleUntil { worker.isFinished() }
        assertTrue(ranOnWorker && finishedOnMain && worker.isSuccess())

        val other = ThreadController.create("other")
        var builtOn: ThreadController? = null
        // The lambda runs on the other thread and builds the task that runs there. That task's
        // error becomes the ThreadTask's error, while the finish is still delivered on the main
        // thread.
        val threadTask = ThreadTask(other) {
            builtOn = ThreadController.current()
            object : Task() {
                override fun doStart() = errorFinish(RsError("error", "on other"))
            }
        }
        threadTask.onFinishCallback = Task.Callback { finishedOnMain = main.isThread() }
        finishedOnMain = false
        threadTask.start()
        idleUntil { threadTask.isFinished() }
        assertSame(other, builtOn)
        assertTrue(finishedOnMain)
        assertEquals("on other", threadTask.getError()?.message)
    }
}
