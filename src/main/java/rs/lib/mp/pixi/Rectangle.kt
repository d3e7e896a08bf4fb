package rs.lib.mp.pixi

class Rectangle(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    /**
     * The left and top edges are inside, the right and bottom ones outside.
     */
    fun contains(px: Float, py: Float): Boolean {
        // Half-open: a 10-wide rect at x 0 holds 0 up to, but not including, 10. A zero size holds
        // nothing.
        return px >= x && px < x + width && py >= y && py < y + height
    }
}
