package rs.lib.mp.file

import core.Platform
import i18n.LocalizedStrings
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads [url] over HTTP into [dir] on the worker thread, naming the file by the URL's last path part, and
 * finishes on the thread that started it. A subclass may skip the download when [isResultReady] and handle the
 * file in [onFileReady].
 */
open class FileLoadTask : Task() {
    lateinit var url: String
    lateinit var dir: MpFile
    var secondaryDir: MpFile? = null
    var resultFile: MpFile? = null

    protected open fun isResultReady(): Boolean = false

    /**
     * Called with [resultFile] set; the task finishes after it unless it has finished already.
     */
    protected open fun onFileReady() {
    }

    override fun doStart() {
        if (isResultReady()) {
            done()
            return
        }
        val origin = ThreadController.current()
        val file = MpFile(dir, URL(url).path.substringAfterLast("/"))
        Platform.getWorkerThreadController().post {
            val error = download(file)
            origin.post {
                if (isFinished()) return@post
                if (error != null) {
                    errorFinish(error)
                    return@post
                }
                resultFile = file
                onFileReady()
                if (!isFinished()) done()
            }
        }
    }

    /**
     * Writes the response to a part file first, so a failed download leaves no file of that name.
     */
    private fun download(file: MpFile): RsError? {
        val partFile = File(file.path + ".part")
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) {
                    return RsError("error", LocalizedStrings.get("Download error"), "url=$url, status=$status")
                }
                dir.mkdirs()
                connection.inputStream.use { input -> partFile.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            if (!partFile.renameTo(file)) throw IOException("rename failed, file=$file")
            return null
        } catch (e: IOException) {
            partFile.delete()
            return RsError("error", LocalizedStrings.get("Download error"), "url=$url, $e")
        }
    }
}
