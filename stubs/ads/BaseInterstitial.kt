// Stand-in for the ad network's SDK: the base of full-screen ads.
package ads

import admob.Admob

abstract class BaseInterstitial {
    protected fun getAdmob(): Admob = Admob
}
