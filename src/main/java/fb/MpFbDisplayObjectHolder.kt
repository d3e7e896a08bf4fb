package fb

/**
 * The sprite tree node a display object was built from, kept in the object's data.
 */
class MpFbDisplayObjectHolder(val node: MpFbDisplayObject) {
    /**
     * The child node named [key], or null.
     */
    fun findByKey(key: String): MpFbDisplayObject? {
        // Only direct children are searched, in file order, and the first match wins; a child with
        // a null name never matches.
        for (i in 0 until node.childCount) {
            val child = node.getChild(i)
            if (child.name == key) return child
        }
        return null
    }
}
