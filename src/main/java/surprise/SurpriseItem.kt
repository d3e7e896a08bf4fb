package surprise

import menu.MenuItem

/**
 * A surprise that the surprise dialog lists.
 */
class SurpriseItem(id: String, label: String) : MenuItem(id, label)
