package rs.lib.mp.file

import java.io.File

/**
 * isFilePath checks only the leading slash, so a relative path counts as not on disk.
 */
object FileUtils {
    /**
     * True for a path on the disk ("/sdcard/a.jpg"), false for a URI such as "file://..." or "http://...".
     */
    fun isFilePath(path: String): Boolean = path.startsWith("/")

    /**
     * The path without "." and ".." parts and doubled slashes.
     */
    fun normalize(path: String): String = File(path).normalize().path
}
