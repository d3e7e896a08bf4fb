package storage

import android.net.Uri
import android.provider.DocumentsContract
import core.AndroidApp

/**
 * Asks a content provider what a content URI stands for.
 */
object UriResolver {
    class UriInfo(private val mimeType: String?) {
        fun isDirectory(): Boolean = mimeType == DocumentsContract.Document.MIME_TYPE_DIR

        /**
         * Anything not a directory, a null type too, counts as a file.
         */
        fun isFile(): Boolean = !isDirectory()
    }

    /** Null when no provider answers for the URI or it has no row for it. */
    fun resolve(uri: String): UriInfo? {
        val u = Uri.parse(uri)
        val resolver = AndroidApp.getContext().contentResolver
        val cursor = try {
            resolver.query(u, null, null, null, null)
        } catch (e: Exception) {
            null
        } ?: return null
        cursor.use {
            // An empty result means the provider has no row for the URI.
            if (!it.moveToFirst()) {
                return null
            }
            return UriInfo(resolver.getType(u))
        }
    }
}
