package yo.lib.mp.ad

import ads.Advertising

/**
 * The ad network that banners load from.
 */
fun currentAdvertising(): Advertising = Advertising
