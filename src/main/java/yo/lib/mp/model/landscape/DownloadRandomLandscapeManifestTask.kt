/*
 * Composite task that picks a random landscape from the server and works out which of its photo
 * files to fetch. doInit waits for YoModel.loadTask, then asks the server for a random id;
 * onVistaLandscapeIdReady rejects ids equal to the current or a history id and asks again up to
 * three times. Once the short id is settled, the manifest is downloaded into the landscape cache,
 * loaded from disk, the controller is told the next id, and downloadPairs is filled for the caller
 * to fetch. Each step is added as a subtask from the previous step's callback, so the chain runs
 * in order and a failed subtask adds no further step.
 */
package yo.lib.mp.model.landscape

import java.util.ArrayList

import kotlinx.serialization.json.jsonObject

import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.DownloadPair
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileUtils
import rs.lib.mp.file.MpFile
import rs.lib.mp.file.FileTaskQueue
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import core.AppLog

import yo.lib.mp.model.YoModel

class DownloadRandomLandscapeManifestTask: CompositeTask() {
    /**
     * Short id of the random landscape.
     * Set after the vista server responded with the random landscape shortId.
     */
    var landscapeShortId: String? = null

    /**
     * Manifest loaded from the downloaded file; stays null until the disk load succeeds.
     */
    var manifest: LandscapeManifest? = null

    /**
     * Photo files to fetch, filled by onManifestLoadDone and read by DownloadRandomLandscapeWorker
     * after this task succeeds.
     */
    val downloadPairs: MutableList<DownloadPair> = ArrayList()

    /**
     * How many times the server was asked again after a duplicate id; reset in doInit and capped
     * at 3 in onVistaLandscapeIdReady.
     */
    private var randomizeVistaLandscapeAttemptCount = 0

    init {
        setName("DownloadRandomLandscapeManifestTask")
    }

    private fun downloadManifest(shortId: String) {
        // The manifest is saved in the same cache directory that the photo files are later
        // downloaded into.
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val destinationDir = LandscapeServer.resolveCachePath(shortId)
        val destinationDirFile = MpFile(destinationDir)

        val downloadManifestTask = FileDownloadTask(url, destinationDirFile)
        downloadManifestTask.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                // On failure no load step is added, so manifest and downloadPairs stay unset.
                if (!downloadManifestTask.isSuccess()) return
                val file = checkNotNull(downloadManifestTask.resultFile)
                onManifestDownloadDone(file)
            }
        }

        add(downloadManifestTask)
    }

    /**
     * Landscape shortId is at hand.
     * Start downloading landscape manifest.
     */
    private fun onLandscapeShortIdKnown(shortId: String) {
        AppLog.info("onLandscapeShortIdKnown(), shortId=${shortId}")

        FileTaskQueue.register(this)
        this.landscapeShortId = shortId

        downloadManifest(shortId)
    }

    internal fun onManifestDownloadDone(file: MpFile) {
        val loadManifestTask = LandscapeManifestDiskLoadTask("file://" + FileUtils.normalize(file.path))
        loadManifestTask.onFinishSignal.add(object : EventListener<TaskEvent?> {
            override fun onEvent(event: TaskEvent?) {
                val isFinishedWell = loadManifestTask.isSuccess()
                if (!isFinishedWell) {
                    AppLog.info("onManifestLoadDone(), error=${loadManifestTask.getError()}, isCancelled=${loadManifestTask.isCancelled()}")
                    return
                }
                AppLog.info("DownloadRandomLandscapeManifestTask, onFinish(), landscapeShortId=${landscapeShortId}")
                val manifest = checkNotNull(loadManifestTask.result)
                this@DownloadRandomLandscapeManifestTask.manifest = manifest
                onManifestLoadDone()
            }
        })
        add(loadManifestTask)
    }

    internal fun onManifestLoadDone() {
        val controller = YoModel.landscapeManager.randomController
        val manifest = checkNotNull(this.manifest)
        val shortId = checkNotNull(landscapeShortId)
        val landscapeId = LandscapeServer.resolvePhotoLandscapeId(shortId)
        // The controller learns the next landscape id before any photo file is downloaded.
        controller.onNextReady(landscapeId)

        // photo.jpg and mask.png are always fetched; depth and parallax maps only when the default
        // view declares them, so the list holds two to four files.
        val downloadFilenameList = mutableListOf("photo.jpg", "mask.png")


        val view = manifest.defaultView
        if (view.depthInfo != null) {
            downloadFilenameList.add("depth_map.jpg")
        }
        if (view.parallaxInfo != null) {
            downloadFilenameList.add("parallax_map.jpg")
        }

        val cachePath = LandscapeServer.resolveCachePath(shortId)
        val cacheDir = MpFile(cachePath)

        // Clearing first keeps a repeated call from duplicating pairs.
        downloadPairs.clear()
        for (filename in downloadFilenameList) {
            val url = LandscapeServer.resolvePhotoFileUrl(shortId, filename)
            downloadPairs.add(DownloadPair(url, cacheDir))
        }
    }

    /**
     * Vista server has picked a random landscape id for us.
     */
    internal fun onVistaLandscapeIdReady(vistaShortId: String) {
        var shortId = vistaShortId

        AppLog.info("onVistaLandscapeIdReady(), shortId=${shortId}")
        val controller = YoModel.landscapeManager.randomController
        val newCurrentId = LandscapeServer.resolvePhotoLandscapeId(shortId)
        AppLog.info("onVistaLandscapeIdReady(), shortId=${shortId}, currentId=${controller.currentId}")

        // An id counts as duplicate when it equals the current id or any history entry; history is
        // scanned only when the current id differs.
        var isDuplicate = newCurrentId == controller.currentId
        if (isDuplicate) {
            AppLog.info("current duplicate ${newCurrentId}")
        }

        val historyList = controller.getHistoryList()
        if (!isDuplicate) {
            historyList.forEachIndexed { _, historyId ->
                if ((newCurrentId == historyId)) {
                    AppLog.info("history duplicate ${historyId}")
                    isDuplicate = true
                }
            }
        }

        if (isDuplicate) {
            // Worked example: the first three duplicates each send a new server request and
            // return; a fourth duplicate (count 3) stops asking and uses the first history entry
            // instead, or keeps the duplicate id when history is empty.
            if (randomizeVistaLandscapeAttemptCount < 3) {
                randomizeVistaLandscapeOnServer(newCurrentId)
                randomizeVistaLandscapeAttemptCount++
                return
            } else {
                if (!historyList.isEmpty()) {
                    val oldestId = historyList[0]
                    shortId = LandscapeServer.getShortId(oldestId)
                }
            }
        }

        onLandscapeShortIdKnown(shortId)
    }

    /**
     * The current short id and the controller counter are sent with the request, e.g.
     * "&current=abc&counter=5".
     */
    private fun randomizeVistaLandscapeOnServer(currentId: String?) {
        val controller = YoModel.landscapeManager.randomController

        var url = LandscapeServer.RANDOMISE_LANDSCAPE_SCRIPT_URL
        url = LandscapeServer.addBaseParams(url)
        AppLog.info("randomizeVistaLandscapeOnServer, url=%s".format(url))

        val shortCurrentId = LandscapeServer.getShortId(currentId)
        url += "&current=${shortCurrentId}"

        url += "&counter=${controller.counter}"

        val downloadTask = JsonDownloadTask(url)
        downloadTask.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                AppLog.info("downloadTask.onFinishCallback(), success=${downloadTask.isSuccess()}")
                // A failed request adds no further step; a response without an "id" string
                // finishes the whole task with an error.
                if (!downloadTask.isSuccess()) return
                val json = checkNotNull(downloadTask.json)
                val jsonObject = json.jsonObject
                val vistaShortId = JsonUtils.getStringOrNull(jsonObject, "id")
                if (vistaShortId == null) {
                    val error = RsError("error", "shortId is null")
                    errorFinish(error)
                    return
                }
                onVistaLandscapeIdReady(vistaShortId)
            }
        }
        add(downloadTask)
    }

    override fun doInit() {
        randomizeVistaLandscapeAttemptCount = 0

        // The server request is sent only after YoModel.loadTask succeeds, since it reads the
        // random controller's current id from the model; adding loadTask makes this composite wait
        // for it.
        YoModel.loadTask.runWhenFinished {
            if (!it.isSuccess()) return@runWhenFinished
            val controller = YoModel.landscapeManager.randomController

            randomizeVistaLandscapeOnServer(controller.currentId)
        }
        add(YoModel.loadTask)
    }
}
