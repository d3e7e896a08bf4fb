package yo.lib.mp.model.appdata

import core.Platform
import kotlin.math.max

/**
 * The appdata files kept on the device. A file marked as used is kept at least until its mark runs out.
 */
class AppdataRepo {
    private val usedUntil = HashMap<String, Long>()

    /**
     * Marks the file at [path] (relative to the appdata root) as used for [durationMs] from now.
     */
    fun markFileUsage(path: String, durationMs: Long) {
        // A shorter mark never cuts an earlier, longer one: a mark of 10 s and then one of 5 s
        // keep the 10 s end.
        usedUntil[path] = max(usedUntil[path] ?: 0L, Platform.currentTimeMillis() + durationMs)
    }

    /**
     * A path that was never marked counts as not used.
     */
    fun isFileUsed(path: String): Boolean = (usedUntil[path] ?: 0L) > Platform.currentTimeMillis()
}
