package yo.lib.mp.model.location

/**
 * Location ids: a city is "gn:" and its geoname number; "#home" is the home location.
 */
object LocationId {
    private const val GN = "gn:"

    /** The geoname number of a "gn:" id, else null. */
    fun stripGnOrNull(id: String?): String? {
        if (id == null || !id.startsWith(GN)) {
            return null
        }
        return id.substring(GN.length)
    }

    /** A geoname number or "gn:" id as a "gn:" id; anything else gives null. */
    fun normalizeIdOrNull(id: String): String? {
        // A bare number is taken as it is, so "123" and "gn:123" both give "gn:123".
        val number = if (id.startsWith(GN)) id.substring(GN.length) else id
        // Only ASCII digits count; an empty number, as from "gn:" alone, gives null.
        if (number.isEmpty() || !number.all { it in '0'..'9' }) {
            return null
        }
        return GN + number
    }
}
