/*
 * Reference-counts bitmaps by key, where a key is a path or "res:<id>" for a resource. Callers
 * first request a key, which creates an entry or raises its counter. A BitmapLoadTask for that key
 * registers through onLoadTaskStart, and when it finishes, onLoadTaskFinish stores its bitmap on
 * the entry or releases it if nobody wants it any more. Each release lowers the counter, and at
 * zero the bitmap is released, any running load is cancelled and the entry removed. The map is not
 * synchronized, and the main-thread checks in nearly every method keep all access on one thread.
 */
package app.bitmap

import core.AppLog
import core.Platform
import graphics.RsBitmap
import errors.ErrorReporter

object BitmapManager {
    /**
     * Insertion-ordered, so describeItems lists keys in order of first request. An entry stays
     * until releaseByKey brings its counter to zero, or until onLoadTaskFinish finds a zero
     * counter.
     */
    private val items: MutableMap<String, BitmapEntry> = LinkedHashMap()
    private var debugEnabled = false

    /**
     * State for one key: bitmap is set only after a successful load while requests are
     * outstanding, task only while a load runs, and counter is the number of outstanding requests.
     */
    private class BitmapEntry {
        var bitmap: RsBitmap? = null
        var task: BitmapLoadTask? = null
        var counter = 0
    }

    @JvmStatic
    @Suppress("LocalVariableName")
    fun describeItems(): String {
        Platform.getMainThreadController().checkThread()
        val sb = StringBuilder()
        var e: Map.Entry<String, BitmapEntry>
        var v: BitmapEntry
        for (o in items) {
            o.also {
                e = it
                v = it.value
            }
            sb.append("${e.key}(${v.counter}) ")
        }
        val s = sb.toString()
        return s
    }

    @JvmStatic
    fun hasItems(): Boolean = Platform.getMainThreadController().let {
        it.checkThread()
        items.isNotEmpty()
    }

    /**
     * An unknown key, or a counter already at zero, is ignored with a warning, so an extra release
     * cannot drive the counter negative. Only the release that reaches zero frees anything: two
     * requests then two releases go 2 → 1 (return) → 0 (cleanup).
     */
    private fun releaseByKey(key: String) {
        Platform.getMainThreadController().checkThread()
        val items: MutableMap<String, BitmapEntry> = items
        val item = items[key]
        if (item == null) {
            AppLog.warning("item is null, key=$key")
            return
        }
        if (item.counter < 1) {
            AppLog.warning("BitmapManager.releaseBitmap(), unexpected requestCount=${item.counter}, key=$key")
            return
        }
        item.counter--

        val bitmap = item.bitmap
        val taskCopy = item.task
        if (debugEnabled) {
            AppLog.log("releaseBitmap(), key=$key, counter=${item.counter}, item.task=${taskCopy}, item.bitmap=$bitmap")
        }
        if (item.counter != 0) {
            return
        }
        if (taskCopy != null) {
            // Cancel the running load, a cancelled task releases its bitmap itself
            AppLog.log("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=$key")
            // The cancel is posted rather than called, while the entry is removed below at once.
            // If the load completes first, onLoadTaskFinish finds no entry and releases the bitmap
            // itself.
            Platform.getMainThreadController().post {
                AppLog.log("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=$key, task.isRunning()=${taskCopy.isRunning()}")
                if (taskCopy.isRunning()) {
                    taskCopy.cancel()
                }
            }
        }
        if (bitmap != null) {
            bitmap.release()
            if (debugEnabled) {
                AppLog.log("bitmap released ${bitmap.getWidth()}x${bitmap.getHeight()}, ${bitmap.getWidth() * bitmap.getHeight() * 4 / 1000 / 1000} MB, key=$key")
            }
            item.bitmap = null
        }
        items.remove(key)
    }

    /**
     * Returns the running load for the key, or null when there is no entry or no load in progress.
     * It is non-null only between onLoadTaskStart and onLoadTaskFinish.
     */
    fun getTaskForResource(resourceId: Int): BitmapLoadTask? {
        Platform.getMainThreadController().checkThread()
        val key = resourceKey(resourceId)
        val item = items[key] ?: return null
        return item.task
    }

    fun getTaskForPath(path: String): BitmapLoadTask? {
        Platform.getMainThreadController().checkThread()
        val key = path
        val item = items[key] ?: return null
        return item.task
    }

    /**
     * Returns null for an unknown key and for an entry that is still loading or whose load failed.
     * A bitmap found already released throws IllegalStateException after tagging the report with
     * the key.
     */
    fun getBitmapForResource(resourceId: Int): RsBitmap? {
        Platform.getMainThreadController().checkThread()
        val key = resourceKey(resourceId)
        val item = items[key] ?: return null
        val bitmap = item.bitmap
        if (bitmap != null && bitmap.isReleased()) {
            ErrorReporter.setExtra("key", key)
            throw IllegalStateException("bitmap released")
        }
        return item.bitmap
    }

    /**
     * Same lookup by path, without the released-bitmap check that the resource variant makes.
     */
    fun getBitmapForPath(path: String): RsBitmap? {
        Platform.getMainThreadController().checkThread()
        val key = path
        val item = items[key] ?: return null
        return item.bitmap
    }

    /**
     * Called from BitmapLoadTask on completion, cancellation or error. A cancelled or failed task
     * only detaches from its entry and leaves the counter alone, so the key stays requested but
     * has no bitmap.
     */
    fun onLoadTaskFinish(task: BitmapLoadTask) {
        Platform.getMainThreadController().checkThread()
        val key = task.key
        if (debugEnabled) {
            AppLog.log("BitmapManager.onLoadTaskFinish(), key=$key, task.cancelled=${task.isCancelled()}")
        }
        val bitmaps = items
        val item = bitmaps[key]
        val bitmap = task.bitmap
        if (task.isCancelled() || task.getError() != null) {
            item?.task = null
            return
        }
        if (bitmap == null) {
            // Not expected: no bitmap although the task finished without an error
            ErrorReporter.setExtra("key", key)
            ErrorReporter.report(IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"))
            return
        }
        if (bitmap.isReleased()) {
            ErrorReporter.setExtra("key", key)
            throw IllegalStateException("bitmap is released")
        }
        if (item == null) {
            // no one is using this bitmap anymore
            bitmap.release()
            return
        }
        item.task = null
        if (item.counter == 0) {
            // the bitmap is not requested any more, release it
            bitmap.release()
            if (debugEnabled) {
                val itemBitmap = checkNotNull(item.bitmap)
                AppLog.log("bitmap released ${itemBitmap.getWidth()}x${itemBitmap.getHeight()}, ${itemBitmap.getWidth() * itemBitmap.getHeight() * 4 / 1000 / 1000} MB, key=$key")
            }
            bitmaps.remove(key)
        } else {
            // Success with outstanding requests: the entry takes the bitmap and keeps it until the
            // last release.
            item.bitmap = bitmap
        }
    }

    /**
     * Requires an entry for the task's key, created by requestPath or requestResource;
     * checkNotNull throws IllegalStateException otherwise. A second start for the same key
     * replaces the stored task.
     */
    fun onLoadTaskStart(task: BitmapLoadTask) {
        Platform.getMainThreadController().checkThread()
        val key = task.key
        if (debugEnabled) {
            AppLog.log("BitmapManager.onLoadTaskStart(), key=$key")
        }
        val item = checkNotNull(items[key])

        item.task = task
    }

    fun releaseResource(resourceId: Int) {
        Platform.getMainThreadController().checkThread()
        val resourceKey = resourceKey(resourceId)
        releaseByKey(resourceKey)
    }

    fun releasePath(path: String) {
        Platform.getMainThreadController().checkThread()
        releaseByKey(path)
    }

    /**
     * Creates an entry with counter 0 on the first request, then counts each call. It starts no
     * load, so the entry has no bitmap until a BitmapLoadTask for the key finishes.
     */
    fun requestResource(resourceId: Int) {
        Platform.getMainThreadController().checkThread()
        val items = items
        val key: String = resourceKey(resourceId)
        var item = items[key]
        if (item == null) {
            item = BitmapEntry()
            items[key] = item
        }
        item.counter++
        if (debugEnabled) {
            AppLog.log("requestBitmap(), resourceId=$resourceId, counter=${item.counter}")
        }
    }

    /**
     * Same as requestResource, with the path itself as the key.
     */
    fun requestPath(path: String) {
        Platform.getMainThreadController().checkThread()
        val items = items
        val key = path
        var item = items[key]
        if (item == null) {
            item = BitmapEntry()
            items[key] = item
        }
        item.counter++
        if (debugEnabled) {
            AppLog.log("requestBitmap(), path=$path, counter=${item.counter}")
        }
    }

    @JvmStatic
    fun resourceKey(resourceId: Int): String = "res:$resourceId"

    /**
     * BitmapLoadTask reads this to gate its own debug logging.
     */
    fun isDebugEnabled(): Boolean = debugEnabled
}
