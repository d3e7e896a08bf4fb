// Stand-in for the ad network's SDK: a banner size in pixels.
package ads

class BannerSize(val width: Int, val height: Int)
