package yo.lib.mp.model.landscape

/**
 * What a landscape's manifest says of it; [type] "picture" is a still photo.
 */
class LandscapeManifest {
    var type: String? = null
}
