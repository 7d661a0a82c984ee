/*
 * Displays FilterOption rows, each a checkbox beside a title and subtitle built in code, and
 * reports a tap as the option's id. submit replaces the whole list and redraws every row. The
 * adapter never flips selected itself, so a checkbox changes only after the caller submits a new
 * list.
 */
package org.allelor.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.allelor.app.R

class FilterOptionsAdapter(
    private val onToggle: (String) -> Unit,
) : RecyclerView.Adapter<FilterOptionsAdapter.Holder>() {

    private val items = mutableListOf<FilterOption>()

    fun submit(list: List<FilterOption>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    class Holder(itemView: View, val check: CheckBox, val title: TextView, val subtitle: TextView) :
        RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = parent.context.resources.getDimensionPixelSize(R.dimen.list_item_min)
            // These padding values are raw pixels, not dp.
            setPadding(8, 8, 8, 8)
        }
        val check = CheckBox(parent.context).apply {
            // The checkbox ignores taps, so the row's click listener handles them and the checked
            // state comes only from selected.
            isClickable = false
            isFocusable = false
        }
        val title = TextView(parent.context).apply { textSize = 15f }
        val subtitle = TextView(parent.context).apply { textSize = 12f }
        val textCol = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(subtitle)
        }
        row.addView(check)
        /**
         * A width of zero with weight 1 makes the text column fill the space left after the
         * checkbox.
         */
        row.addView(textCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return Holder(row, check, title, subtitle)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val opt = items[position]
        holder.check.isChecked = opt.selected
        holder.title.text = opt.title
        holder.title.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_primary))
        holder.subtitle.text = opt.subtitle
        holder.subtitle.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_secondary))
        // The listener is set again on each bind so it carries the id of the option now shown in
        // this recycled row.
        holder.itemView.setOnClickListener { onToggle(opt.id) }
    }
}
