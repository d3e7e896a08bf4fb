/*
 * Covers the surprise dialog, which lists five items and opens the picked one, and the debug
 * helper dialog, which offers server choice and debug actions. openDebug turns on debug flags,
 * opens the menu and clicks "debug"; serverChoice reads the server dialog's labels and can pick
 * one. Locale, DebugFlags and the user root domain are global, so tearDown restores them.
 */
package app.ui

import android.widget.ListView
import core.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SurpriseAndDebugTest {
    /**
     * The default locale is saved when the test object is built so tearDown can undo the change to
     * "ru".
     */
    private val locale = Locale.getDefault()

    @After
    fun tearDown() {
        DebugFlags.enabled = false
        Locale.setDefault(locale)
        GeneralOptions.setUserRootDomain(null)
    }

    @Test
    fun surpriseDialogListsTheItemsAndOpensThePickedOne() {
        val screen = MainScreen()
        screen.openMenu().contentView.findViewById<android.view.View>(R.id.surprise).performClick()
        val list = latestDialog().findViewById<ListView>(R.id.list)
        val ids = (0 until list.adapter.count).map { (list.adapter.getItem(it) as menu.MenuItem).id }
        assertEquals(listOf("amelie", "fiesta", "football", "snow_globus", "fillwords"), ids)
        // Row 3 opens the store page; the following assertNull shows that one click starts exactly
        // one activity.
        list.performItemClick(null, 3, 3)
        assertEquals("https://play.google.com/store/apps/details?id=com.snowglobus.android", nextStarted()!!.dataString)
        assertNull(nextStarted())
        list.performItemClick(null, 0, 0)
        assertEquals("http://" + YoModel.getRootDomain() + "/surprise/amelie", nextStarted()!!.dataString)
        assertNull(nextStarted())
        // Opening the surprise dialog also logs "menu_surprise".
        assertTrue(logged("menu_surprise"))
    }

    private fun openDebug(): MainScreen {
        DebugFlags.enabled = true
        val screen = MainScreen()
        screen.openMenu()
        screen.clickItem("debug")
        return screen
    }

    /**
     * Labels are read before any click, and which, if not null, is the row to click; the labels
     * are returned either way.
     */
    private fun serverChoice(which: Int?): List<CharSequence> {
        val dialog = latestDialog()
        val names = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it) as CharSequence }
        if (which != null) clickDialogItem(dialog, which)
        return names
    }

    @Test
    fun debugHelperOffersTheServerChoice() {
        openDebug()
        // Row 0 of the debug dialog opens the server choice.
        clickDialogItem(latestDialog(), 0)
        // With debug flags on there are three entries; row 1 sets the user root domain to
        // primary.example.
        assertEquals(listOf("Auto", "primary.example", "regional.example"), serverChoice(1))
        assertEquals("primary.example", GeneralOptions.userRootDomain)
        DebugFlags.enabled = false
        // Without debug flags and in the default locale only two entries are offered, and row 0,
        // "Auto", clears the user root domain to null.
        RootDomainDialog.showServerDialog(MainScreen().activity)
        assertEquals(2, serverChoice(0).size)
        assertNull(GeneralOptions.userRootDomain)
        // In the "ru" locale a third entry comes back, and row 2 picks regional.example.
        Locale.setDefault(Locale("ru", "RU"))
        RootDomainDialog.showServerDialog(MainScreen().activity)
        assertEquals(3, serverChoice(2).size)
        assertEquals("regional.example", GeneralOptions.userRootDomain)
    }

    @Test
    fun debugHelperRunsTheDebugTests() {
        openDebug()
        // Row 1 runs the guide and wizard flow, which logs its last step and the result.
        clickDialogItem(latestDialog(), 1)
        assertTrue(logged("Guide step 3/3"))
        assertTrue(logged("Wizard finished, result=1"))
        openDebug()
        // Row 2 runs a purchase check that finds no purchase and leaves the license free.
        clickDialogItem(latestDialog(), 2)
        assertTrue(logged("no purchase for token"))
        assertTrue(YoModel.licenseManager.isFree())
        openDebug()
        // Row 6 opens the landscape site with an extra that asks it to scroll to one landscape.
        clickDialogItem(latestDialog(), 6)
        val intent = nextStarted()!!
        assertEquals("http://landscape." + YoModel.getRootDomain() + "/", intent.dataString)
        assertEquals("http://landscape." + YoModel.getRootDomain() + "/l/2866", intent.getStringExtra("extra_scroll_to_landscape"))
    }
}
