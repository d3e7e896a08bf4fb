package rs.lib.mp.file

object FileUtils {
    /** An absolute file system path (not a URI). */
    fun isFilePath(s: String): Boolean = s.startsWith("/")
}
