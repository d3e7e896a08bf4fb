package rs.lib.mp.file

import core.AndroidApp

/**
 * The app's folders on the disk.
 */
object FileSystem {
    /**
     * Android's internal cache folder; the system may clear it when space runs low.
     */
    fun getCacheDir(): String = AndroidApp.getContext().cacheDir.path

    /**
     * The cache folder on the external storage, or null when there is none.
     */
    fun getExtraCacheDirPath(): String? = AndroidApp.getContext().externalCacheDir?.path
}
