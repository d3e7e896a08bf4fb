/*
 * Loads one bitmap from a file path, an assets path or an Android raw resource, as a task tracked
 * by BitmapManager. doStart runs on the main thread and tells BitmapManager the load has started.
 * It then starts an inner worker task that opens the stream and decodes it, either with
 * BitmapDecoder from the raw bytes or with the Android BitmapFactory. The worker posts its bitmap
 * or error to onLoadFinish, which releases the bitmap if the task was cancelled, finishes with the
 * error, or completes the task so BitmapManager can take the bitmap. BitmapManager must already
 * hold an entry for the task's key before start, because onLoadTaskStart throws otherwise.
 */
package app.bitmap

import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import core.AndroidApp
import core.AppLog
import core.DebugFlags
import core.Platform
import graphics.RsBitmap
import i18n.LocalizedStrings
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BitmapDecoder
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WorkerTask
import analytics.Analytics
import errors.ErrorReporter

class BitmapLoadTask : Task {
    /**
     * Holds the decoded bitmap only from onLoadFinish until done() returns; after a success it is
     * set back to null, so the task keeps no reference once the result has been handed over.
     */
    var bitmap: RsBitmap? = null
        private set
    /**
     * Passed to TextureUtil.toRsBitmap on the BitmapFactory path only; the BitmapDecoder path does
     * not use it, and it must be set before start to have any effect.
     */
    var tintColor = 0xffffff
    private var context: Context? = null
    /**
     * -1 means the task was built from a path; both key and openStream test for this value.
     */
    private var resourceId = -1
    private var path: String? = null

    constructor(path: String): super() {
        this.path = path
        setName(path)
    }

    /**
     * Leaves path null, so DecodeTask opens the raw resource and always uses BitmapFactory,
     * whatever useNativeDecode says.
     */
    constructor(context: Context?, resourceId: Int): super() {
        this.context = context
        this.resourceId = resourceId
        setName("resource=$resourceId")
    }

    /**
     * The same key BitmapManager uses for its entry: "res:<id>" for a resource, for example
     * "res:42", otherwise the path itself; checkNotNull throws if path is null.
     */
    val key: String
        get() {
            if (resourceId != -1) return BitmapManager.resourceKey(resourceId)

            return checkNotNull(path)
        }

    /**
     * Receives the worker's result, posted by DecodeTask.doRun. Cancellation is checked first, so
     * a bitmap decoded after cancel() is released at once and never reaches BitmapManager.
     */
    private fun onLoadFinish(bitmap: RsBitmap?, error: RsError?) {
        if (BitmapManager.isDebugEnabled()) {
            AppLog.log("BitmapLoadTask.onLoadFinish(), key=$key, cancelled=${isCancelled()}")
        }
        if (isCancelled()) {
            if (bitmap != null) {
                bitmap.release()
                if (BitmapManager.isDebugEnabled()) {
                    AppLog.log("bitmap released ${bitmap.getWidth()}x${bitmap.getHeight()}, ${bitmap.getWidth() * bitmap.getHeight() * 4 / 1000 / 1000} MB, path=$path")
                }
            }
            this.bitmap = null
            // This branch calls neither done() nor errorFinish(), so BitmapManager is told here;
            // it only detaches the cancelled task from its entry.
            BitmapManager.onLoadTaskFinish(this)
            return
        }
        this.bitmap = bitmap
        // A bitmap that arrives together with an error is released, so only the error is reported.
        if (error != null) {
            this.bitmap?.release()
            this.bitmap = null
            errorFinish(error)
            return
        }
        if (bitmap == null) {
            // Not expected: neither a bitmap nor an error
            ErrorReporter.setExtra("myPath", path)
            ErrorReporter.report(IllegalStateException("bitmap is null with no error"))
            errorFinish(RsError("error", "bitmap is null, but no error"))
            return
        }

        // The bitmap stays in the field while done() runs, so finish handling such as doFinish,
        // which passes this task to BitmapManager.onLoadTaskFinish, can read task.bitmap; clearing
        // it afterwards leaves the task holding nothing.
        done()
        this.bitmap = null
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        BitmapManager.onLoadTaskFinish(this)
    }

    /**
     * Must run on the main thread. path is passed as given, which is null for a resource and
     * selects the resource branch of openStream.
     */
    override fun doStart() {
        Platform.getMainThreadController().checkThread()
        if (BitmapManager.isDebugEnabled()) {
            AppLog.log("BitmapLoadTask.doStart(), key=$key")
        }
        BitmapManager.onLoadTaskStart(this)
        val assets = AndroidApp.getContext().assets
        DecodeTask(assets, path).start()
    }

    /**
     * Worker-thread half of the load: it opens, decodes and closes the stream, then posts the
     * outcome to onLoadFinish. It never calls BitmapManager itself.
     */
    inner class DecodeTask(private val assetManager: AssetManager, val path: String?) : WorkerTask(Platform.getWorkerThreadController()) {
        /**
         * Holds the worker's result until it is posted; onLoadFinish receives it as an argument.
         */
        private var bitmap: RsBitmap? = null

        // Relative and assets:// paths are read from the assets, other paths from the file system
        private fun openStream(): InputStream? {
            // Any IOException, including a missing file or asset, yields null, which doRun reports
            // as a missing bitmap. A resource is opened only when path is null, context is set and
            // resourceId is not -1.
            try {
                val context = context
                var isAssets = false
                var path = path
                if (path != null) {
                    isAssets = if (path.contains("://") || path.startsWith("/")) {
                        false
                    } else true
                    if (!isAssets && path.startsWith("assets://")) {
                        path = path.substring(9)
                        isAssets = true
                    }
                    return if (isAssets) assetManager.open(path) else FileInputStream(path)
                }
                if (context != null && resourceId != -1) {
                    return context.resources.openRawResource(resourceId)
                }
            } catch (e: IOException) {
                return null
            }
            return null
        }

        /**
         * Decodes the stream with the Android BitmapFactory.
         */
        private fun decodeStream(stream: InputStream): RsBitmap? {
            var bitmap: RsBitmap? = null
            try {
                val decoded = BitmapFactory.decodeStream(stream)
                if (decoded == null) {
                    // BitmapFactory returns null instead of throwing on undecodable data, so the
                    // file is checked to tell a missing file from a bad one. The file check uses
                    // the raw path even for assets; a resource has no file to check.
                    if (path != null && !File(path).exists()) {
                        val errorTitle = LocalizedStrings.get("Landscape load error")
                        val errorPayload = "Bitmap file missing, myPath=$path"
                        throw RsError("error", errorTitle, errorPayload)
                    }
                    val append = "myPath=$path"
                    AppLog.severe("BitmapLoadTask.loadJava(), bitmap is null, but file exists", append)
                    val errorTitle = LocalizedStrings.get("Landscape load error")
                    throw RsError("error", errorTitle, "Bitmap is null, but file exists")
                }
                // The decoded Android bitmap is converted with the task key and tintColor, then
                // recycled; only the converted RsBitmap is returned.
                bitmap = TextureUtil.toRsBitmap(decoded, key, tintColor)
                decoded.recycle()
            } catch (e: IOException) {
                AppLog.warning("bitmap not found, path: \"$path\"")
            }
            return bitmap
        }

        override fun doRun() {
            val stream = openStream()
            // A stream that could not be opened is reported as a missing file, with no decode
            // attempt.
            if (stream == null) {
                AppLog.warning("bitmap not found, path: \"$path\"")
                val missing = RsError("error", LocalizedStrings.get("Landscape load error"), "Bitmap file missing, myPath=$path")
                threadController.post { onLoadFinish(null, missing) }
                return
            }
            var error: RsError? = null
            // Native decoding applies only to paths; resources always go through decodeStream. The
            // whole stream is read into memory first, so a large file can raise OutOfMemoryError,
            // which is reported and turned into an "outOfMemory" error.
            if (useNativeDecode && path != null) {
                try {
                    bitmap = BitmapDecoder.decode(stream.readBytes())
                } catch (e: OutOfMemoryError) {
                    ErrorReporter.setExtra("path", path)
                    ErrorReporter.setExtra("e", e.message)
                    ErrorReporter.report(OutOfMemoryError("Bitmap load"))
                    error = RsError("outOfMemory", "Out of memory bitmap load")
                    error.setDetails(e.message)
                    val params: MutableMap<String, String?> = HashMap()
                    params["path"] = path
                    Analytics.logEvent("bitmap_load_error_oom", params)
                } catch (e: Exception) {
                    // The crash report is posted to the main thread and sent only when
                    // DebugFlags.enabled; the analytics event is logged in every case.
                    if (DebugFlags.enabled) {
                        Platform.getMainThreadController().post {
                            ErrorReporter.setExtra("path", path)
                            ErrorReporter.report(e)
                        }
                    }
                    error = RsError("error", "Bitmap load error")
                    error.setDetails(e.message)
                    val params: MutableMap<String, String?> = HashMap()
                    params["path"] = path
                    Analytics.logEvent("bitmap_load_error", params)
                }
            } else {
                try {
                    bitmap = decodeStream(stream)
                    if (bitmap == null) {
                        error = RsError("error", "Unknown error")
                    }
                } catch (t: OutOfMemoryError) {
                    AppLog.severe("BitmapLoadTask.OutOfMemory",
                        "\n     myPath=$path, e...\n     ${AppLog.stackTraceToString(t)}\n     ".trimIndent())
                    error = RsError("outOfMemory", "Out of memory")
                } catch (t: RsError) {
                    error = t
                } catch (t: Error) {
                    error = RsError("error", LocalizedStrings.get("Error"), t.message)
                }
            }
            // The stream is closed on this thread before the result is posted.
            stream.close()
            // Copied into a val so the posted lambda captures a fixed error value rather than the
            // var.
            val loadError = error
            threadController.post {
                onLoadFinish(bitmap, loadError)
            }
        }
    }

    companion object {
        /**
         * When true, the loaded bytes are decoded with BitmapDecoder, otherwise with BitmapFactory.
         */
        @JvmField
        var useNativeDecode: Boolean = true
    }
}
