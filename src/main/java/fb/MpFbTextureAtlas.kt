package fb

/**
 * The description of a texture atlas: its named regions, in file order.
 */
class MpFbTextureAtlas(val regions: List<MpFbRegion>)
