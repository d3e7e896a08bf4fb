package model

/**
 * One row of a single-choice list.
 */
class SelectableItem(val id: String, val title: String) {
    var description: CharSequence? = null
    /**
     * Set by the list's owner; the item does not uncheck the others.
     */
    var checked = false
}
