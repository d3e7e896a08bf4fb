/*
 * Shows a banner ad in the window's ads container, and a text stub while no banner is loaded.
 * BannerController calls the do-methods: loading replaces any earlier banner and puts the new view
 * first in the container. Load, failure and clicks are reported back through adLoaded,
 * adFailedToLoad and onAdClicked. The stub is added to the container once, hidden, and its text
 * and visibility are changed through doUpdateStub and doStubVisibleChange.
 */
package ui

import ads.AdRequest
import ads.Banner
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import core.MpContext
import yo.lib.mp.ad.BannerController

/**
 * The banner controller of a window's ads strip: the banner view, and the stub that offers to remove ads
 * while no banner is loaded.
 */
class WindowBannerController(mpContext: MpContext, private val container: FrameLayout) : BannerController(mpContext) {
    private val context = mpContext.context
    private var banner: Banner? = null
    val stub = LinearLayout(context)
    val stubTitle = TextView(context)
    val stubSubTitle = TextView(context)

    init {
        stub.orientation = LinearLayout.VERTICAL
        stub.addView(stubTitle)
        stub.addView(stubSubTitle)
        stub.visibility = View.GONE
        // The stub goes in first, and each banner is later inserted at index 0, so the banner is
        // drawn beneath the stub.
        container.addView(stub)
    }

    override fun doLoadBanner() {
        // Any previous banner is destroyed and removed first, so the container holds at most one
        // banner.
        doDeleteBanner()
        val banner = Banner(context, "banner_$BANNER_ID")
        banner.size = getBannerSize()
        banner.listener = object : Banner.Listener {
            override fun onLoaded() = adLoaded()
            override fun onFailed(code: Int) = adFailedToLoad()
            override fun onClicked() = onAdClicked.dispatch(this@WindowBannerController)
        }
        container.addView(banner, 0)
        this.banner = banner
        // These flags mark the request as in progress until the listener reports a load or a
        // failure.
        isLoading = true
        isLoaded = false
        banner.load(AdRequest.Builder().build())
    }

    override fun doDeleteBanner() {
        // With no banner this does nothing; otherwise the banner is destroyed, then taken out of
        // the container.
        val banner = banner ?: return
        banner.destroy()
        container.removeView(banner)
        this.banner = null
    }

    override fun doGetBanner(): Banner? = banner

    override fun doPause() {
        banner?.pause()
    }

    override fun doResume() {
        banner?.resume()
    }

    override fun doUpdateStub(title: String, subTitle: String) {
        stubTitle.text = title
        stubSubTitle.text = subTitle
    }

    override fun doStubVisibleChange(visible: Boolean) {
        stub.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun doUpdateAdsContainerHeight(height: Int) {
        // Existing layout params are reused; a container that has none gets new match-parent
        // params with the given height.
        val params = container.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        params.height = height
        container.layoutParams = params
    }

    /**
     * An unmeasured container has width 0, so the display's width in pixels is used instead.
     */
    override fun doGetWindowWidth(): Int = if (container.width > 0) container.width else context.resources.displayMetrics.widthPixels

    override fun doUpdateBanner() {
        // The whole strip, stub included, is hidden when ads are disabled.
        container.visibility = if (getAreAdsEnabled()) View.VISIBLE else View.GONE
    }
}
