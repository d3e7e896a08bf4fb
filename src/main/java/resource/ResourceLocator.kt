package resource

import java.io.InputStream

/**
 * Where the bytes of a resource are read from.
 */
interface ResourceLocator {
    /**
     * Each call opens a new stream, which the caller must close.
     */
    fun openStream(): InputStream
}
