/*
 * Shows menu items in one-line rows, each row showing the item's label or, when it has none, its
 * id.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import menu.MenuItem

/**
 * Shows menu items (and surprises) by their labels.
 */
class SurpriseMenuAdapter(context: Context, items: List<MenuItem>) : ArrayAdapter<MenuItem>(context, android.R.layout.simple_list_item_1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The row layout is a single TextView, so the base view can be cast and its text replaced.
        val view = super.getView(position, convertView, parent) as TextView
        val item = getItem(position)!!
        view.text = item.label ?: item.id
        return view
    }
}
