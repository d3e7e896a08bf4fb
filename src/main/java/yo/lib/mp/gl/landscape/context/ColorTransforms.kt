package yo.lib.mp.gl.landscape.context

/**
 * The tints of landscape objects.
 */
object ColorTransforms {
    /**
     * At this distance an object is half haze.
     */
    private const val HAZE_DISTANCE = 2000f
    private val HAZE = floatArrayOf(0.7f, 0.8f, 0.9f)

    /**
     * Writes into colour transform [ct] the tint of an object of [material] ("ground", "snow") at [distance]: the
     * light darkens it, the haze colour takes more of it the farther it is, and snow is lighter.
     */
    fun applyDistance(context: LandscapeContext, ct: FloatArray, distance: Float, material: String) {
        // NaN means no haze; at 2000 haze is 0.5, at 6000 it is 0.75.
        val haze = if (distance.isNaN()) 0f else distance / (distance + HAZE_DISTANCE)
        val snow = if (material == "snow") 0.3f else 0f
        val light = context.light
        for (i in 0..2) {
            ct[i] = light * (1 - haze) * (1 - snow)
            ct[4 + i] = light * (haze * HAZE[i] + snow * (1 - haze))
        }
        // Alpha is kept: multiplier 1, offset 0.
        ct[3] = 1f
        ct[7] = 0f
    }
}
