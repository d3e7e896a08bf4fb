package app.landscape

import resource.PathResourceLocator
import resource.ResourceLocator
import rs.lib.mp.pixi.TextureVariants

/**
 * The UI atlas, drawn for density levels 1 to 4: its image and its description.
 */
object AtlasSource {
    fun getPath(level: Int): ResourceLocator = PathResourceLocator(pathFor(level) + ".png")

    fun getOptions(level: Int): ResourceLocator = PathResourceLocator(pathFor(level) + ".bin")

    /**
     * Levels start at 1 and folder names at index 0, so level 1 uses the first folder. A level
     * beyond the list throws.
     */
    private fun pathFor(level: Int): String = "ui/" + TextureVariants.getFolderNames()[level - 1] + "/ui_atlas"
}
