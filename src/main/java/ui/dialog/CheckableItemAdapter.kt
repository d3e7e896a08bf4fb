package ui.dialog

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView

import model.SelectableItem

import yo.app.R

/**
 * Shows SelectableItem rows, each with a title, an optional HTML description and a radio button
 * that mirrors the item's checked flag. The adapter keeps the caller's list and changes its items
 * in place. Call selectItem to move the check mark, which then redraws the rows.
 */
class CheckableItemAdapter(context: Context, resource: Int, private val myItems: List<SelectableItem>) : ArrayAdapter<SelectableItem>(context, resource, myItems) {

    /**
     * Marks only the item at index as checked and clears every other item. An out-of-range index
     * leaves no item checked.
     */
    fun selectItem(index: Int) {
        val n = myItems.size
        for (i in 0 until n) {
            myItems[i].checked = i == index
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is, and the layout is inflated only when there is none to
        // reuse.
        var v = convertView
        if (v == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = inflater.inflate(R.layout.choice_item, parent, false)
        }
        // Padding is set on every bind, so recycled rows get the same padding as freshly inflated
        // ones.
        val paddingLeft = context.resources.getDimensionPixelSize(R.dimen.item_padding_left)
        val paddingRight = context.resources.getDimensionPixelSize(R.dimen.item_padding_right)
        val paddingY = context.resources.getDimensionPixelSize(R.dimen.item_padding_vertical)
        v!!.setPadding(paddingLeft, paddingY, paddingRight, paddingY)
        // Throws IllegalStateException if the adapter has no item at this position.
        val item = checkNotNull(getItem(position))
        val titleView = v.findViewById<TextView>(R.id.title)
        titleView.text = item.title
        // A null description becomes an empty string before HTML parsing.
        val description = item.description?.toString() ?: ""
        val descriptionView = v.findViewById<TextView>(R.id.description)
        descriptionView.text = Html.fromHtml(description)
        // TextUtils.isEmpty treats both null and empty as empty, so the row hides the description
        // in either case.
        descriptionView.visibility = if (TextUtils.isEmpty(item.description)) View.GONE else View.VISIBLE
        val radioButton = v.findViewById<RadioButton>(R.id.radio_button)
        radioButton.isChecked = item.checked
        // The radio button only shows state; making it neither clickable nor focusable leaves taps
        // to the list row.
        radioButton.isClickable = false
        radioButton.isFocusable = false
        // The bound item is stored on the row view so code holding the view can get back to its
        // item.
        v.tag = item
        return v
    }
}
