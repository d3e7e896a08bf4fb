package rs.lib.mp.pixi

import fb.MpFbTextureAtlas

/**
 * A texture atlas the stage draws from; disposing it disposes its texture.
 */
open class PixiRenderTarget(val texture: Texture) {
    open fun dispose() {
        texture.dispose()
    }

    private val subTextures = HashMap<String, SubTexture>()

    /**
     * An atlas: [texture] cut into the named regions of [description].
     */
    constructor(texture: Texture, description: MpFbTextureAtlas) : this(texture) {
        for (r in description.regions) {
            val rect = Rectangle(r.x.toFloat(), r.y.toFloat(), r.width.toFloat(), r.height.toFloat())
            // A region with no name throws; a repeated name keeps the last region.
            subTextures[checkNotNull(r.name)] = SubTexture(texture, rect)
        }
    }

    /**
     * Throws for an unknown name, whereas findTexture returns null.
     */
    fun getTexture(name: String): SubTexture = subTextures[name] ?: error("texture not found, name=$name")

    fun findTexture(name: String): SubTexture? = subTextures[name]

    fun createImage(name: String): PixiImage = PixiImage(getTexture(name))
}
