// Stand-in for the ad network's mediation SDK: creates full-screen ads and request builders.
package admob

import ads.AdRequest

object Admob {
    fun createInterstitial(id: String): AdmobInterstitialAd = AdmobInterstitialAd(id)

    fun createRequestBuilder(): AdRequest.Builder = AdRequest.Builder()
}
