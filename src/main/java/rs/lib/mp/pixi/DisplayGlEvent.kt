package rs.lib.mp.pixi

/**
 * The GL surface got a new size, in pixels.
 */
class DisplayGlEvent(val width: Int, val height: Int)
