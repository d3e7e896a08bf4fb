package yo.lib.mp.gl.landscape.parts

import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A part whose content is made for a season: the one set with [setSeason], else the context's. While attached,
 * [doSeasonChange] follows a change of it. The children attach once the custom container is shown in the part's
 * display object.
 */
open class SeasonBookBase(name: String) : LandscapePart(name) {
    /**
     * The season of the content shown.
     */
    protected var seasonId: String? = null
    private var season: String? = null

    /**
     * The folder of the part's files; when null, the landscape's assets folder.
     */
    var baseUrl: String? = null

    fun setSeason(value: String?) {
        season = value
        // While detached, the season is only kept. It is read through resolveSeasonId on a later
        // season change.
        if (isAttached) doSeasonChange()
    }

    protected fun resolveSeasonId(): String = season ?: context.getSeasonState().seasonId

    override fun isContentReady(): Boolean {
        val container = customContainer
        // True only while the custom container is a direct child of the current dob. Until
        // setContainer puts one there, the children stay detached.
        return container != null && container.parent === dob
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A season set with setSeason still wins here, since resolveSeasonId prefers it to the
        // context's.
        if (delta.all || delta.season) doSeasonChange()
    }

    protected open fun doSeasonChange() {
    }
}
