/*
 * Builds a single-choice dialog with ChoiceDialogBuilder and drives it. Creating the dialog
 * without choices throws, and the row for "City" hides its description while the row for "Keep"
 * shows one. checkedIndex marks a single row. A row click, the OK button and cancel each dispatch
 * their own signal once, and no listener is reached after dismissal.
 */
package ui.dialog

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.ui.MainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.event.EventListener
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class ChoiceDialogBuilderTest {
    @Test
    fun buildsASingleChoiceDialogWithSignalsResetOnDismiss() {
        val activity = MainScreen().activity
        val builder = ChoiceDialogBuilder()
        assertThrows(IllegalStateException::class.java) { builder.create(activity) }
        builder.choices = arrayOf("City", "Keep", "Ask")
        builder.checkedIndex = 2
        builder.showOkButton = true
        val events = ArrayList<Any>()
        builder.okSignal.add(EventListener { events.add("ok") })
        builder.cancelSignal.add(EventListener { events.add("cancel") })
        builder.selectSignal.add(EventListener { events.add(it) })
        val dialog = builder.create(activity)
        dialog.show()
        val list = dialog.listView
        val row = { i: Int -> list.adapter.getView(i, null, list) }
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.description).visibility)
        assertEquals("Keep the landscape while moving between cities", row(1).findViewById<TextView>(R.id.description).text.toString())
        // Each row's tag is its SelectableItem, whose checked flag follows checkedIndex 2.
        assertEquals(listOf(false, false, true), (0..2).map { (row(it).tag as model.SelectableItem).checked })
        list.performItemClick(row(1), 1, 1)
        val ok = dialog.findViewById<Button>(R.id.ok_button)!!
        assertEquals("OK", ok.text.toString())
        ok.performClick()
        dialog.cancel()
        // Idling lets the cancel message that Dialog posts reach cancelSignal.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(1, "ok", "cancel"), events)
        // After dismissal, dispatching okSignal reaches no listener, so events stays at three
        // entries.
        builder.okSignal.dispatch(Unit)
        assertEquals(3, events.size)
    }
}
