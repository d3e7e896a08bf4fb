/*
 * Schedules the next random landscape download as unique background work. Pending downloads are
 * cancelled first, then one worker request is built with the given delay and enqueued under a
 * fixed name.
 */
package yo.lib.mp.model.landscape

import java.util.concurrent.TimeUnit

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import core.AndroidApp
import core.DebugFlags
import core.Platform

import features.FeatureFlags

import yo.lib.mp.model.LandscapeManager

class AndroidRandomLandscapeController(manager: LandscapeManager): RandomLandscapeController(manager) {
    override fun doScheduleNextDownload(delay: Long) {
        Platform.cancelPendingDownloads()
        var builder = DownloadRandomLandscapeWorker.createRequestBuilder()
        if (DebugFlags.fastRetry) {
            // Debug-only backoff of ten seconds, overriding the one hour set in
            // createRequestBuilder.
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        builder.setInitialDelay(delay, TimeUnit.MILLISECONDS)
        var workManager = WorkManager.getInstance(AndroidApp.getContext())
        if (FeatureFlags.enqueueWork)
        {
            // REPLACE drops any still queued or running request with this name, so at most one
            // scheduled download exists; nothing is enqueued when FeatureFlags.enqueueWork is
            // false.
            workManager
                .beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, builder.build())
                .enqueue()
        }
    }
}
