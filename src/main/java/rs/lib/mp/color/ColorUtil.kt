package rs.lib.mp.color

/**
 * Colour transforms are 8 floats: red, green, blue, alpha multipliers, then red, green, blue, alpha offsets (0..1).
 */
object ColorUtil {
    fun createTransform(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * Writes into out the transform that applies ct first, then parent, and returns out.
     */
    fun combine(ct: FloatArray?, parent: FloatArray?, out: FloatArray?): FloatArray {
        checkNotNull(ct)
        checkNotNull(parent)
        checkNotNull(out)
        // Each index is read before it is written, so out may be ct or parent. Example: multiplier
        // 0.5, offset 0.2 under multiplier 0.5, offset 0.1 gives 0.25 and 0.2.
        for (i in 0..3) {
            val m = parent[i]
            out[4 + i] = ct[4 + i] * m + parent[4 + i]
            out[i] = ct[i] * m
        }
        return out
    }
}
