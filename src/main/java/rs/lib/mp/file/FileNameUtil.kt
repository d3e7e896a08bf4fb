package rs.lib.mp.file

/**
 * Only the last extension goes: "a.tar.gz" gives "a.tar".
 */
object FileNameUtil {
    /**
     * The name without its last extension: "tree_3.png" gives "tree_3"; a name with no "." stays as it is.
     */
    fun removeExtension(name: String): String = name.substringBeforeLast(".")
}
