package time

/**
 * Tells when [interval] ms have passed: [tick] is true on the first call and then once per interval.
 */
class Ticker(private val interval: Long) {
    private var lastTime = 0L

    fun tick(): Boolean {
        val now = System.currentTimeMillis()
        // lastTime 0 means never ticked. With 1000 ms: true at 0, false at 500, true at 1000.
        if (lastTime != 0L && now - lastTime < interval) return false
        lastTime = now
        return true
    }
}
