/*
 * Decides which entries MpFile.listFiles keeps; true keeps the file.
 */
package rs.lib.mp.file

fun interface MpFileFilter {
    fun accept(file: MpFile): Boolean
}
