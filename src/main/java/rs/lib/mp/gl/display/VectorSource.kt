package rs.lib.mp.gl.display

import rs.lib.mp.pixi.PixiRenderTarget
import rs.lib.mp.pixi.SubTexture

/**
 * The art of one animal (or other figure) in an atlas: its [animations], each the atlas's frames "<name>_1",
 * "<name>_2", ... in order. They are built on first use; [dispose] drops them (they are built again when used) and
 * [release] lets go of the atlas.
 */
class VectorSource(val index: Int, private var atlas: PixiRenderTarget?, private val names: List<String>) {
    fun interface Callback {
        fun onSourceLoaded(source: VectorSource?)
    }

    class Animation(val name: String, val subTextures: Array<SubTexture>)

    private var built: List<Animation>? = null

    val animations: List<Animation>
        get() = built ?: build().also { built = it }

    private fun build(): List<Animation> {
        // After release, an empty list is cached, and it stays empty until dispose clears it.
        val atlas = atlas ?: return emptyList()
        return names.map { name ->
            val frames = ArrayList<SubTexture>()
            // Frames are counted from 1 up to the first missing number: a gap ends the animation,
            // and a name with no "_1" gets no frames.
            while (true) frames.add(atlas.findTexture(name + "_" + (frames.size + 1)) ?: break)
            Animation(name, frames.toTypedArray())
        }
    }

    fun dispose() {
        // The atlas stays, so the next read builds the animations again.
        built = null
    }

    fun release() {
        built = null
        atlas = null
    }
}
