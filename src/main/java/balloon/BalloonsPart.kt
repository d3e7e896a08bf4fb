package balloon

import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Balloons in the sky, behind the sibling part [behindPath] and above the line [setMaxY] (pixels); a placeholder
 * balloon shape resting on that line.
 */
class BalloonsPart(path: String, private val behindPath: String) : LandscapePart(path) {
    /**
     * Until setMaxY is called the line is 0, so the balloon sits above the top edge.
     */
    private var maxY = 0f

    fun setMaxY(value: Float) {
        maxY = value
    }

    override fun createDob(): DisplayObject = ColorRect().apply { setColor(0xd04040) }

    override fun doAttach() {
        val dob = checkNotNull(dob)
        // Without a sibling at behindPath, or one with no display object yet, the balloon keeps
        // its place.
        val front = parent?.children?.firstOrNull { it.path == behindPath }?.dob ?: return
        val container = checkNotNull(dob.parent)
        // Inserting at the sibling's index puts the balloon just below it in draw order.
        container.addChildAt(dob, container.children.indexOf(front))
    }

    override fun doLayout() {
        val dob = checkNotNull(dob)
        dob.setSize(20 * vectorScale, 28 * vectorScale)
        // The balloon's left edge is at 70% of the view's width.
        dob.setX(getView().getWidth() * 0.7f)
        dob.setY(maxY - dob.getHeight())
    }
}
