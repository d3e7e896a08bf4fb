/*
 * WorkManager worker that runs DownloadRandomLandscapeManifestTask and, once it succeeds, enqueues
 * one file-download request per entry in the task's downloadPairs. startWork bridges the task's
 * finish callback to a ListenableFuture: cancellation cancels the future, an error asks
 * WorkManager to retry, and success queues the file downloads before reporting success. onStopped
 * cancels the composite task if it is still running.
 */
package yo.lib.mp.model.landscape

import android.content.Context

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.common.util.concurrent.ListenableFuture

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import rs.lib.android.system.FileDownloadWorker
import rs.lib.mp.file.DownloadPair
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import core.AndroidApp
import core.AppLog
import core.DebugFlags
import core.Platform
import errors.ErrorReporter

import features.FeatureFlags

class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    companion object {
        /**
         * Creates the request builder for the random landscape download.
         */
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {

            // Empty input data; the worker reads nothing from it.
            val data = Data.Builder().build()
            val constraint = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            var builder = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
            builder
                .setConstraints(constraint)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
            return builder
        }
    }

    /**
     * Assigned in startWork; onStopped checks isInitialized because the worker can be stopped
     * before startWork assigns it.
     */
    private lateinit var compositeTask: DownloadRandomLandscapeManifestTask

    private fun createFileDownloadRequest(pair: DownloadPair): OneTimeWorkRequest {
        val builder = FileDownloadWorker.createRequest(pair.url(), pair.dir().path)
        builder.setBackoffCriteria(
            BackoffPolicy.LINEAR,
            1,
            TimeUnit.HOURS
        )
        // The debug flag overrides the one-hour backoff set just above with ten seconds.
        if (DebugFlags.fastRetry) {
            builder.setBackoffCriteria(
                BackoffPolicy.LINEAR,
                10,
                TimeUnit.SECONDS
            )
        }
        return builder.build()
    }

    internal fun onManifestLoadDone() {
        val shortId = checkNotNull(compositeTask.landscapeShortId)
        val downloadPairs = compositeTask.downloadPairs

        val fileRequests = ArrayList<OneTimeWorkRequest>()
        for (pair in downloadPairs) {
            val request = createFileDownloadRequest(pair)
            fileRequests.add(request)
        }

        val context = AndroidApp.getContext()
        if (FeatureFlags.enqueueWork)
        {
            // beginWith runs all file requests in parallel as one chain with no follow-up work;
            // when the flag is off nothing is enqueued, though the log line below still runs.
            WorkManager
                .getInstance(context)
                .beginWith(fileRequests)
                .enqueue()
        }
        AppLog.info("enqueue landscape file downloads, landscapeId=${shortId}, requests.size=${fileRequests.size}")
    }

    override fun onStopped() {
        Platform.runWhenReady {
            if (::compositeTask.isInitialized) {
                if (compositeTask.isRunning()) {
                    compositeTask.cancel()
                }
            }
        }
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            val method = "random-landscape DownloadRandomLandscapeWorker.startWork()"
            AppLog.info(method)

            compositeTask = DownloadRandomLandscapeManifestTask()
            compositeTask.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    if (!compositeTask.isSuccess()) {
                        AppLog.info("random-landscape error=${compositeTask.getError()}, cancelled=${compositeTask.isCancelled()}")
                    }
                    if (compositeTask.isCancelled()) {
                        completer.setCancelled()
                    } else if (compositeTask.getError() != null) {
                        completer.set(Result.retry())
                    } else {
                        onManifestLoadDone()
                        completer.set(Result.success())
                    }
                }
            }
            // If start throws, the exception is reported and the work fails without retry.
            try {
                compositeTask.start()
            } catch (e: Exception) {
                ErrorReporter.report(e)
                completer.set(Result.failure())
            }

            "Random landscape download"
        }
    }
}
