package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * What a landscape's manifest says of it; [type] "picture" is a still photo.
 */
class LandscapeManifest {
    var type: String? = null

    /**
     * The view the landscape opens with.
     */
    val defaultView = ViewInfo()

    /**
     * Takes the values of a manifest file: {"type": ..., "defaultView": {"depthInfo": {...}, "parallaxInfo": {...}}}.
     */
    fun readJson(json: JsonElement) {
        type = JsonUtils.getStringOrNull(json, "type")
        // Every read sets all three fields again, so values from an earlier manifest are replaced.
        val view = JsonUtils.findChild(json, "defaultView")
        defaultView.depthInfo = JsonUtils.findChild(view, "depthInfo")
        defaultView.parallaxInfo = JsonUtils.findChild(view, "parallaxInfo")
    }

    /**
     * A view of the landscape's photo; a view with [depthInfo] has a depth map, one with [parallaxInfo] a parallax
     * map.
     */
    class ViewInfo {
        var depthInfo: JsonObject? = null
        var parallaxInfo: JsonObject? = null
    }
}
