/*
 * Builds, but does not show, an AlertDialog that lists surprise entries from the given adapter;
 * the caller has to call show() on the result.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.AdapterView
import android.widget.ListView

import yo.app.R

import i18n.LocalizedStrings

object SurpriseDialog {
    /**
     * Lets Java callers use it as a static method of SurpriseDialog.
     */
    @JvmStatic
    fun showSurpriseDialog(activity: Activity, adapter: SurpriseMenuAdapter, callback: (Int) -> Unit): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.surprise_list_layout, null)
        val listView = view.findViewById<ListView>(R.id.list)
        listView.adapter = adapter
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(LocalizedStrings.get("Surprises"))
        builder.setView(view)
        val dialog = builder.create()
        // Set after create() because the listener captures the dialog: a tap dismisses it first,
        // then passes the row position to callback.
        listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
            dialog.dismiss()
            callback(position)
        }
        return dialog
    }
}
