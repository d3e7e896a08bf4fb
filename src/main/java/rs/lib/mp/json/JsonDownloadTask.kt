package rs.lib.mp.json

import core.Platform
import i18n.LocalizedStrings
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import java.net.URL

/**
 * Downloads [url] on the worker thread and parses the answer as JSON into [json]; finishes on the thread that
 * started it.
 */
class JsonDownloadTask(private val url: String) : Task() {
    var json: JsonElement? = null

    override fun doStart() {
        val origin = ThreadController.current()
        Platform.getWorkerThreadController().post {
            var result: JsonElement? = null
            var error: RsError? = null
            try {
                result = JsonUtils.parse(URL(url).readText())
            } catch (e: Exception) {
                error = RsError("error", LocalizedStrings.get("Download error"), "url=$url, $e")
            }
            origin.post {
                if (isFinished()) return@post
                if (error != null) {
                    errorFinish(error)
                    return@post
                }
                json = result
                done()
            }
        }
    }
}
