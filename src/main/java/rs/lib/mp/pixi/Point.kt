/*
 * A mutable pair of float coordinates, both zero unless given.
 */
package rs.lib.mp.pixi

class Point(var x: Float = 0f, var y: Float = 0f)
