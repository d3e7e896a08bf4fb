package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A flock of birds of [species] flying at [setVectorHeight] vector units above the ground at depth [z], over the
 * part [groundPath]; a placeholder shape, black for crows.
 */
class BirdsPart(private val z: Float, path: String, val groundPath: String) : LandscapePart(path) {
    var species = ""
    private var vectorHeight = 0f

    fun setVectorHeight(value: Float) {
        vectorHeight = value
    }

    /**
     * species is read when the dob is made, so a change shows only after the part attaches again.
     */
    override fun createDob(): DisplayObject = ColorRect().apply { setColor(if (species == "crow") 0x111111 else 0x6a4a2a) }

    override fun doLayout() {
        val view = getView()
        val dob = checkNotNull(dob)
        dob.setSize(24 * vectorScale, 8 * vectorScale)
        dob.setX(view.getWidth() / 2)
        // Raised above the ground line at depth z: a height of 10 at vector scale 2 is 20 pixels
        // up.
        dob.setY(view.getProjector().toScreenY(0f, z) - vectorHeight * vectorScale)
    }
}
