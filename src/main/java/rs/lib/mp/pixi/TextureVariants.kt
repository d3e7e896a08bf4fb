package rs.lib.mp.pixi

/**
 * Folders that hold variants of the same art, one per density level: index 0 is level 1.
 */
object TextureVariants {
    /**
     * Same order as PixiDensity levels: mdpi is 1x and xxxhdpi is 4x.
     */
    private val folderNames = arrayOf("mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")

    fun getFolderNames(): Array<String> = folderNames
}
