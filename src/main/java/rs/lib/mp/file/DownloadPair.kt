package rs.lib.mp.file

/**
 * A file to download: its URL and the folder it goes to.
 */
class DownloadPair(private val url: String, private val dir: MpFile) {
    fun url(): String = url

    fun dir(): MpFile = dir
}
