package org.allelor.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.allelor.app.R

/**
 * Shows one switch row per app. Like [FilterOptionsAdapter] it never changes a switch itself: a
 * tap reports the wanted state and rows change when a new list is submitted.
 */
class AppToggleAdapter(
    private val onToggle: (AppToggle, Boolean) -> Unit,
) : RecyclerView.Adapter<AppToggleAdapter.Holder>() {

    private val items = mutableListOf<AppToggle>()

    fun submit(list: List<AppToggle>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    class Holder(itemView: View, val toggle: SwitchMaterial, val title: TextView, val subtitle: TextView) :
        RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = parent.context.resources.getDimensionPixelSize(R.dimen.list_item_min)
            setPadding(8, 8, 8, 8)
        }
        val title = TextView(parent.context).apply { textSize = 15f }
        val subtitle = TextView(parent.context).apply { textSize = 12f }
        val textCol = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(subtitle)
        }
        val toggle = SwitchMaterial(parent.context).apply {
            // The row's listener is the only way to toggle.
            isClickable = false
            isFocusable = false
        }
        row.addView(textCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(toggle)
        return Holder(row, toggle, title, subtitle)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val app = items[position]
        holder.toggle.isChecked = app.excluded
        holder.title.text = app.label
        holder.title.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_primary))
        holder.subtitle.text = app.packageName
        holder.subtitle.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_secondary))
        holder.itemView.setOnClickListener { onToggle(app, !app.excluded) }
    }
}
