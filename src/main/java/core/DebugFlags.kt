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
     * Failed background downloads are retried after seconds instead of hours; on with [enabled].
     */
    @JvmStatic
    val fastRetry: Boolean
        get() = enabled
}
