package rs.lib.mp.file

import java.io.File

/**
 * A file or folder on this device's disk, by its path.
 */
class MpFile(path: String) : File(path) {
    /**
     * A null parent makes child the whole path, as with java.io.File.
     */
    constructor(parent: String?, child: String) : this(File(parent, child).path)

    constructor(parent: MpFile, child: String) : this(File(parent, child).path)

    /**
     * The files in this folder that [filter] accepts, or null when this is no folder.
     */
    fun listFiles(filter: MpFileFilter): Array<MpFile>? =
        list()?.map { MpFile(this, it) }?.filter { filter.accept(it) }?.toTypedArray()
}
