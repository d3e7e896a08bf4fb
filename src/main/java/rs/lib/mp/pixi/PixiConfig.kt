package rs.lib.mp.pixi

/**
 * One setting for every renderer in the process.
 */
object PixiConfig {
    /**
     * Logs texture and atlas loading.
     */
    @JvmField
    var debug = false
}
