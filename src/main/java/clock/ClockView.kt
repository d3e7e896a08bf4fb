package clock

/**
 * The stage's clock display. It holds nothing that needs freeing yet, so [release] has nothing to do.
 */
class ClockView {
    /**
     * Safe to call at any time, since there is nothing to free.
     */
    fun release() {
    }
}
