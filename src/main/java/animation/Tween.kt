package animation

/**
 * Moves values along a path; a fraction of 0 is the start and 1 the end.
 */
abstract class Tween {
    /**
     * The fraction is passed on unchanged, so values outside 0 to 1 reach applyFraction as given.
     */
    fun update(fraction: Float) {
        applyFraction(fraction)
    }

    protected abstract fun applyFraction(fraction: Float)
}
