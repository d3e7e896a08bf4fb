package yo.lib.mp.gl.landscape.context

/**
 * What changed in a [LandscapeContext]: everything, the season, the light or the day.
 */
class LandscapeContextDelta {
    /**
     * JvmField gives Java callers plain field access, without getters.
     */
    @JvmField
    var all = false

    @JvmField
    var season = false

    @JvmField
    var light = false

    @JvmField
    var day = false
}
