/*
 * Checks the random landscape download end to end under Robolectric. The YoModel random controller
 * schedules a unique WorkManager job, and the test driver runs it. The worker asks a local
 * FileServer for a random landscape id and enqueues file downloads into the landscape cache. setUp
 * starts the server on a temporary folder and points the yo.landscape.url system property at it,
 * so a landscape exists only after a test copies it in with serve. runRandomDownload drives both
 * stages of work, and randomRequests and assertCached check what was asked for and what was
 * stored.
 */
package yo.lib.mp.model.landscape

import androidx.work.Configuration
import app.ui.MainScreen
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import core.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.android.system.FileDownloadWorker
import rs.lib.mp.pixi.runUntil
import server.FileServer
import yo.lib.mp.model.YoModel
import java.io.File

/** Its own sandbox, so the model and its options database start empty here. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["yo.lib.mp.model.landscape"])
class RandomLandscapeDownloadTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Lazy because the TemporaryFolder rule creates its root only before each test, after the
     * field initializers have run.
     */
    private val serverDir by lazy { tmp.newFolder("server") }
    /**
     * The first access, in setUp, starts the server.
     */
    private val server by lazy { FileServer(serverDir).start() }
    private val context = RuntimeEnvironment.getApplication()
    private val controller = YoModel.landscapeManager.randomController
    private lateinit var wm: WorkManager

    @Before
    fun setUp() {
        // The test WorkManager must be set up before getInstance, and SynchronousExecutor runs
        // each work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        wm = WorkManager.getInstance(context)
        System.setProperty("yo.landscape.url", server.url)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("yo.landscape.url")
        // DebugFlags is global state, and the retry test sets it.
        DebugFlags.enabled = false
    }

    /**
     * The server's random script picks among the folders under l, so only served landscapes can be
     * picked.
     */
    private fun serve(shortId: String) = File("src/test/resources/landscapes/l/$shortId").copyRecursively(File(serverDir, "l/$shortId"))

    private fun randomWork() = wm.getWorkInfosForUniqueWork("random_landscape_download").get()

    private fun info(id: java.util.UUID) = wm.getWorkInfoById(id).get()!!

    /** Schedules the random download and lets the test driver run it once; then runs the file downloads it enqueued. */
    private fun runRandomDownload(): WorkInfo {
        controller.scheduleNextDownload(0)
        // single throws unless exactly one enqueued work exists under the unique name.
        val id = randomWork().single { it.state == ENQUEUED }.id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // The test driver runs a work only after its constraints are declared met.
        driver.setAllConstraintsMet(id)
        // Finished, or run once and enqueued again, which is a retry.
        runUntil { info(id).let { it.state.isFinished || it.runAttemptCount > 0 && it.state == ENQUEUED } }
        // These are the file downloads the random work enqueued, and each needs its own
        // constraints met before it runs.
        val files = wm.getWorkInfosByTag(FileDownloadWorker.TAG).get().filter { it.state == ENQUEUED }
        files.forEach { driver.setAllConstraintsMet(it.id) }
        runUntil { files.all { info(it.id).state == SUCCEEDED } }
        // Re-read after the file downloads, so the state is current.
        return info(id)
    }

    /**
     * Every other request is a file download.
     */
    private fun randomRequests() = server.requests.filter { it.startsWith(FileServer.RANDOM_LANDSCAPE_PATH) }

    private fun assertCached(shortId: String, vararg names: String) {
        val dir = File(LandscapeServer.resolveCachePath(shortId))
        // Comparing sets means the cache folder holds exactly these files, with no extras.
        assertEquals(names.toSet(), dir.list()!!.toSet())
        for (name in names) assertTrue(File(serverDir, "l/$shortId/$name").readBytes().contentEquals(File(dir, name).readBytes()))
    }

    @Test
    fun theStartLoadsTheModelAndThenSchedulesTheRandomDownload() {
        MainScreen()
        assertTrue(YoModel.loadTask.isSuccess())
        // Exactly one random work exists, and it has no delay.
        assertEquals(listOf(ENQUEUED to 0L), randomWork().map { it.state to it.initialDelayMillis })
    }

    @Test
    fun scheduleCancelsPendingFileDownloadsAndReplacesTheRandomDownload() {
        val fileWork = FileDownloadWorker.createRequest("${server.url}/l/a/photo.jpg", tmp.root.path).build()
        // Waiting on result makes sure the work is enqueued before scheduling.
        wm.enqueue(fileWork).result.get()
        controller.scheduleNextDownload(60_000)
        assertEquals(CANCELLED, info(fileWork.id).state)
        val first = randomWork().single()
        assertEquals(ENQUEUED, first.state)
        assertEquals(60_000L, first.initialDelayMillis)
        controller.scheduleNextDownload(0)
        // REPLACE: the 60 s download is gone, the new one is the only one under the name.
        assertEquals(listOf(ENQUEUED to 0L), randomWork().map { it.state to it.initialDelayMillis })
    }

    @Test
    fun workerTakesANewPickAsksAgainOnDuplicatesAndDownloadsTheDeclaredFiles() {
        // b is passed to onNextReady before any landscape is served, and only a is served, so the
        // first pick must be a.
        controller.onNextReady(LandscapeServer.resolvePhotoLandscapeId("b"))
        serve("a")
        assertEquals(SUCCEEDED, runRandomDownload().state)
        assertEquals(LandscapeServer.resolvePhotoLandscapeId("a"), controller.currentId)
        assertEquals(1, randomRequests().size)
        // a declares five files, while b (checked below) declares three.
        assertCached("a", "landscape.ywlj", "photo.jpg", "mask.png", "depth_map.jpg", "parallax_map.jpg")

        // Both served landscapes are now the current one or in the history: 3 more asks, then the oldest history id.
        serve("b")
        assertEquals(SUCCEEDED, runRandomDownload().state)
        // drop(1) skips the first run's single ask.
        val asks = randomRequests().drop(1)
        assertEquals(4, asks.size)
        assertTrue(asks.all { it.contains("&current=") && it.endsWith("&counter=2") })
        assertEquals(LandscapeServer.resolvePhotoLandscapeId("b"), controller.currentId)
        assertEquals(listOf(LandscapeServer.resolvePhotoLandscapeId("a")), controller.getHistoryList().takeLast(1))
        assertCached("b", "landscape.ywlj", "photo.jpg", "mask.png")
    }

    @Test
    fun aReplyWithoutIdRetriesAfterTenSecondsUnderDebugAndAStopCancels() {
        // The debug flag gives the 10 s retry, and with no served landscape the script answers {}
        // without an id.
        DebugFlags.enabled = true
        val retried = runRandomDownload()
        assertEquals(ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)
        assertTrue(retried.nextScheduleTimeMillis - System.currentTimeMillis() in 1..10_000)

        serve("a")
        // Built directly rather than through WorkManager, so stop acts on this one run.
        val worker = TestListenableWorkerBuilder.from(context, DownloadRandomLandscapeWorker::class.java).build()
        val result = worker.startWork()
        worker.stop(WorkInfo.STOP_REASON_CANCELLED_BY_APP)
        runUntil { result.isDone }
        assertTrue(result.isCancelled)
    }
}
