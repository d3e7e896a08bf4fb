/*
 * Drives a MainWindow's banner controller through the window lifecycle, screen on and off
 * broadcasts, purchases, network failure and remote config. It checks the banner in the window's
 * ads container and the stub shown in its place. Each test begins with show, which starts and
 * resumes the window, attaches the AdWindowBinder and runs pending main-looper work. tearDown
 * detaches, disposes the window and clears the owned products and the discount, so no test affects
 * the next. Time moves only through idle, in whole seconds.
 */
package yo.lib.mp.ad

import ads.Advertising
import ads.Banner
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.PowerManager
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.StoreBackend
import ui.MainWindow
import ui.WindowBannerController
import yo.lib.mp.model.YoModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val window = MainWindow(context, 2)
    private val controller = window.getBannerController() as WindowBannerController
    private val binder = AdWindowBinder(window)

    @After
    fun tearDown() {
        binder.detach()
        window.dispose()
        listOf(StoreBackend.UNLIMITED, StoreBackend.NO_ADS, StoreBackend.TRIAL).forEach { StoreBackend.setOwned(it, false) }
        YoModel.remoteConfig.update(mapOf("discount_percent" to 0))
    }

    /**
     * With no argument it runs only work that is due now and advances no time.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Null when the container has no first child or that child is not a Banner, as after ads are
     * removed.
     */
    private fun banner() = window.adsContainer.getChildAt(0) as? Banner

    private fun show() {
        window.start()
        window.resume()
        binder.attach()
        idle()
    }

    private fun screen(on: Boolean) {
        // The interactive state is set before the broadcast, so the controller finds it matching
        // when it reacts.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(on)
        context.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
        idle()
    }

    @Test
    fun freeUserGetsBannerPausedAndResumedWithWindowAndScreen() {
        window.setPortraitOrientation(false)
        show()
        assertFalse(controller.isPortraitOrientation)
        assertFalse(controller.isWindowStopped)
        assertFalse(controller.canOpenWindow)
        val banner = banner()!!
        assertEquals("Ad", banner.text)
        // The container's height follows the loaded banner's size.
        assertEquals(banner.size!!.height, window.adsContainer.layoutParams.height)
        assertEquals(View.GONE, controller.stub.visibility)

        window.pause()
        assertTrue(controller.isPaused && banner.isPaused)
        // While paused, owning UNLIMITED neither replaces nor removes the banner.
        StoreBackend.setOwned(StoreBackend.UNLIMITED, true)
        assertSame(banner, banner())
        StoreBackend.setOwned(StoreBackend.UNLIMITED, false)
        window.resume()
        assertFalse(controller.isPaused || banner.isPaused)

        // Stopping the window and turning the screen off each pause the controller; start and
        // screen on undo it.
        window.stop()
        assertTrue(controller.isPaused)
        window.start()
        assertFalse(controller.isPaused)
        screen(false)
        assertTrue(controller.isPaused)
        screen(true)
        assertFalse(controller.isPaused)
        StoreBackend.setOwned(StoreBackend.NO_ADS, true)
        // Owning NO_ADS removes the banner and hides the container.
        assertNull(banner())
        assertEquals(View.GONE, window.adsContainer.visibility)
    }

    @Test
    fun loadFailureShowsStubAndRetriesWithGrowingDelays() {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        val network = manager.activeNetworkInfo
        // With no active network the first load fails at once, and the stub becomes visible.
        connectivity.setActiveNetworkInfo(null)
        show()
        assertEquals(View.VISIBLE, controller.stub.visibility)
        val sent = Advertising.requests.size
        // The retry delays grow. Requests go up by one after 1 s, stay the same at 2 s and go up
        // by another one at 3 s, so the second retry comes 2 s after the first.
        idle(1)
        assertEquals(sent + 1, Advertising.requests.size)
        idle(1)
        assertEquals(sent + 1, Advertising.requests.size)
        idle(1)
        assertEquals(sent + 2, Advertising.requests.size)
        // With the network back, a retry within the next five seconds loads the banner and hides
        // the stub.
        connectivity.setActiveNetworkInfo(network)
        idle(5)
        assertEquals("Ad", banner()!!.text)
        assertEquals(View.GONE, controller.stub.visibility)
    }

    @Test
    fun orientationChangeWhilePausedReloadsOnResume() {
        show()
        val first = banner()
        window.pause()
        // An orientation change while paused keeps the old banner; resume then replaces it with a
        // newly loaded one.
        window.setPortraitOrientation(false)
        assertSame(first, banner())
        window.resume()
        idle()
        assertNotSame(first, banner())
        assertEquals("Ad", banner()!!.text)
    }

    @Test
    fun trialUserGetsNoBannerUntilTrialEnds() {
        // Owning TRIAL means no banner. Ending the trial brings one once pending work runs.
        StoreBackend.setOwned(StoreBackend.TRIAL, true)
        show()
        assertNull(banner())
        StoreBackend.setOwned(StoreBackend.TRIAL, false)
        idle()
        assertEquals("Ad", banner()!!.text)
    }

    @Test
    fun stubOffersRemoveAdsOrSale() {
        show()
        assertEquals("Remove ads", controller.stubTitle.text.toString())
        assertEquals("", controller.stubSubTitle.text.toString())
        // The first binder is detached, and after the discount is set a new window gets its own
        // binder, so the sale texts are read from a controller created after the change.
        binder.detach()
        YoModel.remoteConfig.update(mapOf("discount_percent" to 30))
        val saleWindow = MainWindow(context)
        AdWindowBinder(saleWindow).attach()
        val sale = saleWindow.getBannerController() as WindowBannerController
        assertEquals("Get Full Version", sale.stubTitle.text.toString())
        assertEquals("Sale! 30% off", sale.stubSubTitle.text.toString())
        saleWindow.dispose()
    }

    @Test
    fun detachDisposes() {
        show()
        // After detach, neither resuming the window nor a screen-on broadcast unpauses the
        // controller.
        binder.detach()
        window.resume()
        screen(true)
        assertTrue(controller.isPaused)
    }
}
