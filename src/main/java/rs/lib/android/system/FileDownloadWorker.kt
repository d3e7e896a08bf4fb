package rs.lib.android.system

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.MpFile
import rs.lib.mp.task.Task

/**
 * Downloads one URL into one file in a folder, named by the URL's last path part, with a [FileDownloadTask]; a
 * failed download asks WorkManager to retry.
 */
class FileDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * The string returned from the block only labels the future for debugging.
     */
    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        val task = FileDownloadTask(checkNotNull(inputData.getString(KEY_URL)), MpFile(checkNotNull(inputData.getString(KEY_DIR))))
        // The callback is set before start, so a task that finishes at once is not missed.
        task.onFinishCallback = Task.Callback {
            // On failure, retry lets WorkManager run the work again later with its backoff. The
            // task's error itself is not passed on.
            completer.set(if (task.isSuccess()) Result.success() else Result.retry())
        }
        task.start()
        "File download"
    }

    companion object {
        /**
         * The tag of every file download request.
         */
        const val TAG = "file_download"
        /**
         * Input keys: createRequest writes both, and startWork fails when either is missing.
         */
        private const val KEY_URL = "url"
        private const val KEY_DIR = "dir"

        /**
         * A request that downloads [url] into the folder at [dirPath] once the device is online.
         */
        fun createRequest(url: String, dirPath: String): OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_URL, url).putString(KEY_DIR, dirPath).build())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(TAG)
    }
}
