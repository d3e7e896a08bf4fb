package rs.lib.mp.pixi

/**
 * A region of a texture, in stage units.
 */
class SubTexture(val texture: Texture, val region: Rectangle)
