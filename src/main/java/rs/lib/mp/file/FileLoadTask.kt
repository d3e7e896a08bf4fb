package rs.lib.mp.file

import core.Platform
import i18n.LocalizedStrings
import rs.lib.mp.RsError
import rs.lib.mp.task.WorkerTask
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads [url] over HTTP into [dir] on the worker thread, naming the file by the URL's last path part, and
 * finishes on the thread that created it. A subclass may skip the download when [isResultReady] and handle the
 * file in [onFileReady].
 */
open class FileLoadTask : WorkerTask(Platform.getWorkerThreadController()) {
    lateinit var url: String
    lateinit var dir: MpFile
    var secondaryDir: MpFile? = null
    var resultFile: MpFile? = null
    private lateinit var file: MpFile

    protected open fun isResultReady(): Boolean = false

    /**
     * Called with [resultFile] set; the task finishes after it unless it has finished already.
     */
    protected open fun onFileReady() {
    }

    override fun doStart() {
        // Files at hand finish the task at once, with resultFile unset and onFileReady not called.
        if (isResultReady()) {
            done()
            return
        }
        file = MpFile(dir, URL(url).path.substringAfterLast("/"))
        super.doStart()
    }

    override fun doRun() {
        download(file)
    }

    override fun doRunFinish() {
        // Runs only after doRun returned without throwing.
        resultFile = file
        onFileReady()
    }

    /**
     * Writes the response to a part file first, so a failed download leaves no file of that name.
     */
    private fun download(file: MpFile) {
        // The part file sits beside the target, so the rename stays within one folder.
        val partFile = File(file.path + ".part")
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) {
                    throw RsError("error", LocalizedStrings.get("Download error"), "url=$url, status=$status")
                }
                // The folder is made only after a 200 answer.
                dir.mkdirs()
                connection.inputStream.use { input -> partFile.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            // A failed rename counts as a download error, and the part file is removed.
            if (!partFile.renameTo(file)) throw IOException("rename failed, file=$file")
        } catch (e: IOException) {
            partFile.delete()
            throw RsError("error", LocalizedStrings.get("Download error"), "url=$url, $e")
        }
    }
}
