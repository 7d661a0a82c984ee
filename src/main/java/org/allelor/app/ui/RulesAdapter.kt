/*
 * Shows Rule objects as cards in a RecyclerView, each with a name, action and condition summaries,
 * an optional priority label and an enable switch. Callers replace the whole list with submit and
 * mark one row by id with highlight; both rebind every row. bind passes card clicks and switch
 * changes to the constructor callbacks.
 */
package org.allelor.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.allelor.app.R
import org.allelor.app.contract.Rule

internal class RulesAdapter(
    private val onClick: (Rule) -> Unit,
    private val onToggle: (Rule, Boolean) -> Unit,
) : RecyclerView.Adapter<RulesAdapter.Holder>() {

    /**
     * Holds its own copy of the rows, so changes to the list passed to submit appear only after
     * the next submit.
     */
    private val items = mutableListOf<Rule>()
    private var highlightedId: String? = null

    fun submit(list: List<Rule>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun highlight(ruleId: String?) {
        highlightedId = ruleId
        // Every row is rebound because the card that was highlighted before must also lose its
        // stroke.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_rule, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    inner class Holder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val card: MaterialCardView = view.findViewById(R.id.rules_card)
        private val name: TextView = view.findViewById(R.id.rules_card_name)
        private val desc: TextView = view.findViewById(R.id.rules_card_desc)
        private val comment: TextView = view.findViewById(R.id.rules_card_comment)
        private val priority: TextView = view.findViewById(R.id.rules_card_priority)
        private val toggle: SwitchMaterial = view.findViewById(R.id.rules_card_switch)

        fun bind(rule: Rule) {
            name.text = rule.name
            name.setTextColor(ContextCompat.getColor(view.context, if (rule.enabled) R.color.text_primary else R.color.text_secondary))
            desc.text = Texts.actionSummary(rule)
            comment.text = Texts.conditionSummary(rule)

            // The priority label is only shown for non-default priorities.
            priority.isVisible = rule.priority != 500
            // The text is set even when the label is hidden, so a recycled row never keeps another
            // rule's priority.
            priority.text = view.context.getString(R.string.nf_rules_priority, rule.priority)

            // The listener is removed first so that setting isChecked for this rule does not call
            // onToggle, possibly with the rule that was bound to this recycled holder before.
            toggle.setOnCheckedChangeListener(null)
            toggle.isChecked = rule.enabled
            toggle.contentDescription = rule.name
            toggle.setOnCheckedChangeListener { _, on -> onToggle(rule, on) }

            val highlighted = rule.id == highlightedId
            // Stroke width is in pixels: 2 for the highlighted rule and 1 for every other rule.
            card.strokeWidth = if (highlighted) 2 else 1
            card.setStrokeColor(ContextCompat.getColor(view.context, if (highlighted) R.color.brand_primary else R.color.divider))

            card.setOnClickListener { onClick(rule) }
        }
    }
}
