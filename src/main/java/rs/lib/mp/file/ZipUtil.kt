package rs.lib.mp.file

import rs.lib.mp.RsError
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

object ZipUtil {
    /**
     * Writes each entry of [zipFile] into [dir] under the name that [outFileName] gives the entry's name; a null
     * name rejects the archive and stops. Returns the error, or null when every entry was written.
     */
    fun unzip(zipFile: MpFile, dir: MpFile, outFileName: (String) -> String?): RsError? {
        try {
            ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
                while (true) {
                    // A null entry ends the archive; every entry before it has been written.
                    val entry = zip.nextEntry ?: return null
                    // The returned name is joined to dir as it is, so it alone decides where the
                    // entry lands.
                    val name = outFileName(entry.name)
                        ?: return RsError("error", "Zip entry rejected", "entry=${entry.name}, file=$zipFile")
                    File(dir, name).outputStream().use { zip.copyTo(it) }
                }
            }
        } catch (e: IOException) {
            // Entries written before the failure stay on disk.
            return RsError("error", "Unzip failed", "file=$zipFile, $e")
        }
    }
}
