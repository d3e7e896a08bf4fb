// Stand-in for the ad network's SDK: full-screen ad events, each optional.
package ads

interface InterstitialListener {
    fun onLoaded() {}
    fun onFailed(code: Int) {}
    fun onShown() {}
    fun onClosed() {}
}
