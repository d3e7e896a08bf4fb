package resource

import core.AndroidApp
import java.io.FileInputStream
import java.io.InputStream

/**
 * A file by path: an absolute path is a file on disk, any other path (also with "assets://") a file of the app's
 * assets.
 */
class PathResourceLocator(val path: String) : ResourceLocator {
    override fun openStream(): InputStream {
        // A leading slash marks a disk path, so "/assets/x" is read from disk.
        if (path.startsWith("/")) return FileInputStream(path)
        // A relative path without the prefix is passed unchanged.
        return AndroidApp.getContext().assets.open(path.removePrefix("assets://"))
    }

    override fun toString(): String = path
}
