package app.creature

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.context.ColorTransforms
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Mountains at [distance] on the landscape's ground line, a placeholder band tinted by the distance.
 */
class MountainLayer(distance: Float) : LandscapePart("mountains") {
    init {
        setDistance(distance)
    }

    override fun createDob(): DisplayObject = ColorRect()

    override fun doLayout() {
        val dob = checkNotNull(dob)
        // The band is 80 vector units high and ends exactly on the ground line.
        val height = 80 * vectorScale
        dob.setY(getView().getBaseY() - height)
        dob.setSize(getView().getWidth(), height)
        // The placeholder's colour is its base colour in the distance's tint.
        val ct = ColorUtil.createTransform()
        ColorTransforms.applyDistance(context, ct, getDistance(), "ground")
        // Each channel is the base channel times the transform's multiplier plus 255 times its
        // offset, clamped to 0..255. For example, red 0x7a is 122; a multiplier of 0.5 and an
        // offset of 0.1 give 61 + 25.5, which becomes 86.
        val rgb = IntArray(3) { i -> ((COLOR shr (16 - 8 * i) and 0xff) * ct[i] + 255 * ct[4 + i]).toInt().coerceIn(0, 255) }
        // The three channels are packed back into 0xRRGGBB.
        dob.setColor(rgb[0] shl 16 or (rgb[1] shl 8) or rgb[2])
    }

    companion object {
        private const val COLOR = 0x7a8496
    }
}
