package rs.lib.mp.file

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds zip files for tests against the stand-in file server.
 */
fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        for ((name, bytes) in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
        }
    }
    // use has already closed the zip stream, so the central directory is written before the bytes
    // are taken.
    return out.toByteArray()
}
