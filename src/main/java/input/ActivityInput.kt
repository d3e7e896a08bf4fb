package input

import time.TimeUtil

/**
 * What the activity was started for: a location, a moment, a landscape, or a plain launch.
 */
open class ActivityInput {
    var locationId: String? = null
    /**
     * date and time stay UNDEFINED unless the launch names a moment.
     */
    var date = TimeUtil.UNDEFINED
    var time = TimeUtil.UNDEFINED
    var isLive = false
    var isDefaultLaunch = false
    private var landscapeUri: String? = null

    fun getLandscapeUri(): String? = landscapeUri

    fun setLandscapeUri(uri: String?) {
        landscapeUri = uri
    }
}
