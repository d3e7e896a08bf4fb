package yo.lib.mp.model.location.climate

/**
 * The seasons and the months they take.
 */
object SeasonMap {
    /**
     * The order matters: for December (11), (11 + 1) % 12 / 3 gives 0, winter; for March (2), it
     * gives 1, spring.
     */
    val SEASONS = arrayOf("winter", "spring", "summer", "autumn")

    /**
     * The season of a month (0 January to 11 December) in the northern half of the world: December to February
     * winter, then three months each.
     */
    fun seasonForMonth(month: Int): String = SEASONS[(month + 1) % 12 / 3]
}
