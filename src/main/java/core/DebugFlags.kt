package core

/**
 * Switches for debugging. [enabled] turns on debug behaviour and logs; [strict] makes failed checks throw.
 */
object DebugFlags {
    @JvmField
    var enabled = false

    @JvmField
    var strict = false

    @JvmField
    var trace = false

    /**
     * The landscape's life stands still: no new creatures come.
     */
    @JvmField
    var isFrozen = false

    /**
     * Parts load all they may show in their preload, instead of later.
     */
    @JvmField
    var isPreloadForced = false

    /**
     * Failed background downloads are retried after seconds instead of hours; on with [enabled].
     */
    @JvmStatic
    val fastRetry: Boolean
        get() = enabled
}
