package rs.lib.mp.json

import core.Platform
import i18n.LocalizedStrings
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.RsError
import rs.lib.mp.task.WorkerTask
import java.net.URL

/**
 * Downloads [url] on the worker thread and parses the answer as JSON into [json]; finishes on the thread that
 * created it.
 */
class JsonDownloadTask(private val url: String) : WorkerTask(Platform.getWorkerThreadController()) {
    var json: JsonElement? = null

    override fun doRun() {
        // Any failure, network or parsing, becomes one RsError with the URL in its details.
        json = try {
            // readText decodes the body as UTF-8.
            JsonUtils.parse(URL(url).readText())
        } catch (e: Exception) {
            throw RsError("error", LocalizedStrings.get("Download error"), "url=$url, $e")
        }
    }
}
