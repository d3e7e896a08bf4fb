package rs.lib.mp.pixi

/**
 * The bitmap textures that live on one renderer: a texture joins when it is created and leaves when disposed.
 */
class BmpTextureAtlas {
    val textures = ArrayList<Texture>()

    fun add(texture: Texture) {
        // A texture added twice is kept once, so one remove drops it.
        if (!textures.contains(texture)) textures.add(texture)
    }

    fun remove(texture: Texture) {
        textures.remove(texture)
    }

    fun contains(texture: Texture): Boolean = textures.contains(texture)
}
