package ui.dialog

import android.app.Activity
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import model.SelectableItem

import i18n.LocalizedStrings

import rs.lib.mp.event.Signal

import yo.app.R

/**
 * Builds a single-choice AlertDialog from choices and reports what the user does through signals.
 * OK sends okSignal, back or outside taps send cancelSignal, and picking a row sends selectSignal
 * with its index. Set the public fields before create. Dismissing the dialog removes all listeners
 * from the three signals.
 */
class ChoiceDialogBuilder {
    @JvmField
    val okSignal = Signal<Any>()
    @JvmField
    val cancelSignal = Signal<Any>()
    @JvmField
    val selectSignal = Signal<Int>()
    @JvmField
    var choices: Array<CharSequence> = arrayOf()
    @JvmField
    var checkedIndex = 0
    @JvmField
    var title = "[Title]"

    /**
     * Item ids are the index as a string. The item at index 1 always gets a fixed localized
     * description, whatever its text is.
     */
    private fun buildItems(): List<SelectableItem> {
        val list = ArrayList<SelectableItem>()
        for (i in choices.indices) {
            val item = SelectableItem(i.toString(), choices[i].toString())
            list.add(item)
            if (i == 1) {
                item.description = LocalizedStrings.get("Keep the landscape while moving between cities")
            }
            item.checked = i == checkedIndex
        }
        return list
    }

    fun create(activity: Activity): AlertDialog {
        // Throws IllegalStateException when choices is empty.
        kotlin.check(choices.size >= 1)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val items = buildItems()
        val adapter = CheckableItemAdapter(activity, R.layout.choice_item, items)
        // The OK button exists only when showOkButton is true at the moment create runs.
        if (showOkButton) {
            val view = activity.layoutInflater.inflate(R.layout.choice_dialog_buttons, null)
            builder.setView(view)
            val okButton = view.findViewById<Button>(R.id.ok_button)
            okButton.text = LocalizedStrings.get("OK")
            // Clicking OK only dispatches the signal and does not close the dialog itself.
            okButton.setOnClickListener { okSignal.dispatch(Unit) }
        }
        // The listener only dispatches the picked index; it does not change the items' checked
        // flags.
        builder.setSingleChoiceItems(adapter, checkedIndex) { _, selectedIndex -> selectSignal.dispatch(selectedIndex) }
        val dialog = builder.create()
        dialog.setOnCancelListener { cancelSignal.dispatch(Unit) }
        // Listeners are removed on every dismiss, so callers must subscribe again for each dialog
        // they create.
        dialog.setOnDismissListener { reset() }
        return dialog
    }

    fun reset() {
        okSignal.removeAll()
        cancelSignal.removeAll()
        selectSignal.removeAll()
    }

    @JvmField
    var showOkButton = false
}
