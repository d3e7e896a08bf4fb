package yo.lib.mp.gl.landscape.parts

/**
 * The plants in front of the landscape: the season's sprite tree from [assetPath], with its top [setBottomY] vector
 * units from the view's bottom (negative is above it).
 */
class ForegroundPart(name: String) : SpriteTreeSeasonBook(name) {
    private var bottomY = 0f

    var assetPath: String?
        get() = baseUrl
        set(value) {
            baseUrl = value
        }

    init {
        showStub = false
    }

    fun setBottomY(value: Float) {
        bottomY = value
    }

    override fun doLayout() {
        // For example, bottomY -50 at vector scale 2 puts the top 100 pixels above the view's
        // bottom.
        checkNotNull(dob).setY(getView().getHeight() + bottomY * vectorScale)
    }
}
