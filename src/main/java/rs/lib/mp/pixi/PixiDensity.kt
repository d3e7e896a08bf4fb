package rs.lib.mp.pixi

/**
 * Density levels of art: 1 is the base size, 2 to 5 are 1.5, 2, 3 and 4 times it.
 */
object PixiDensity {
    private val scales = floatArrayOf(1f, 1.5f, 2f, 3f, 4f)

    /**
     * Only levels 1 to 5 are valid; any other level throws.
     */
    fun getScale(level: Int): Float = scales[level - 1]

    /**
     * The lowest level whose scale reaches [scale]; the highest level for a larger one.
     */
    fun levelForScale(scale: Float): Int {
        // Allows 0.01 of slack, so 1.51 still gives level 2 (1.5).
        val i = scales.indexOfFirst { scale <= it + 0.01f }
        return if (i == -1) scales.size else i + 1
    }
}
