package menu

/**
 * One row of a menu. An item of type 1 is a caption: tapping it does nothing.
 */
open class MenuItem(val id: String, val label: String?, val type: Int = 0)
