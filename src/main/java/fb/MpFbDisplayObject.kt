package fb

/**
 * One node of a sprite tree description. A value the file leaves out is null. An "image" node has one [region], a
 * "movieClip" node one region per frame; [keyFlag] is "true" for a node that is built only when asked for by name.
 */
class MpFbDisplayObject(
    val name: String?,
    val type: String?,
    val keyFlag: String?,
    val x: Float?,
    val y: Float?,
    val pivotX: Float?,
    val pivotY: Float?,
    val alpha: Float?,
    val rotation: Float?,
    val region: MpFbRegion?,
    private val regions: List<MpFbRegion>,
    private val children: List<MpFbDisplayObject>,
) {
    /**
     * Frame regions only: it is 0 for a node with a single region, which sits in region.
     */
    val regionCount: Int
        get() = regions.size

    val childCount: Int
        get() = children.size

    /**
     * An index outside 0 until regionCount throws.
     */
    fun getRegion(i: Int): MpFbRegion = regions[i]

    /**
     * An index outside 0 until childCount throws.
     */
    fun getChild(i: Int): MpFbDisplayObject = children[i]
}
