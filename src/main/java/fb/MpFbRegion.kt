package fb

/**
 * A rectangle of an atlas image, in pixels. [name] names it in a texture atlas; a sprite tree's regions have none.
 */
class MpFbRegion(val name: String?, val x: Int, val y: Int, val width: Int, val height: Int)
