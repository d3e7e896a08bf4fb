package yo.lib.mp.model.landscape

import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.WorkerTask
import java.io.File

/**
 * Reads the landscape manifest file at [url] ("file://...") on the worker thread into [result].
 */
class LandscapeManifestDiskLoadTask(private val url: String) : WorkerTask(Platform.getWorkerThreadController()) {
    var result: LandscapeManifest? = null

    override fun doRun() {
        result = try {
            LandscapeManifest().apply { readJson(JsonUtils.parse(File(url.removePrefix("file://")).readText())) }
        } catch (e: Exception) {
            // Any read or parse failure becomes one RsError that carries the url.
            throw RsError("error", "Landscape manifest load error", "url=$url, $e")
        }
    }
}
