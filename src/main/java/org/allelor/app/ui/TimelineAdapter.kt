/*
 * Shows a mixed timeline list in which each row is a standalone notification card, a collapsible
 * group header, or a child card beneath an expanded header. Callers push whole row lists through
 * submit or submitCards, which redraw every row. getItemViewType and onCreateViewHolder pick a
 * layout and holder from the row's variant, and onBindViewHolder fills it. All user actions go
 * back out through the constructor callbacks, and the adapter keeps no selection or expansion
 * state of its own. Per-record feedback marks come from a separate map keyed by record id and
 * shared by all card holders.
 */
package org.allelor.app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import org.allelor.app.R
import org.allelor.app.contract.HitRecord
import org.allelor.app.data.TimelineGroup

class TimelineAdapter(
    private val onClick: (HitRecord) -> Unit,
    private val onRestore: (HitRecord) -> Unit,
    private val onDismiss: (HitRecord) -> Unit,
    private val onMakeRule: (HitRecord) -> Unit,
    private val onMore: (HitRecord) -> Unit,
    private val onFeedback: (HitRecord) -> Unit = {},
    private val onToggleGroup: (TimelineGroup) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Replaced wholesale on each submit. Positions passed to the adapter callbacks index straight
    // into this list.
    private var rows: List<TimelineDisplayRow> = emptyList()
    // Maps a record id to its feedback mark. 0 and 1 have labels, and a missing id hides the
    // feedback view.
    private var feedback: Map<Long, Int> = emptyMap()

    // The feedback map defaults to the one already held, so a caller can refresh rows without
    // resending marks. Every row is rebound after each call.
    fun submit(list: List<TimelineDisplayRow>, feedback: Map<Long, Int> = this.feedback) {
        rows = list
        this.feedback = feedback
        notifyDataSetChanged()
    }

    // Wraps each record as a plain card row, so the list shows no group headers or children.
    fun submitCards(list: List<HitRecord>, feedback: Map<Long, Int> = this.feedback) {
        submit(list.map(TimelineDisplayRow::Card), feedback)
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is TimelineDisplayRow.Header -> VIEW_TYPE_GROUP
        is TimelineDisplayRow.Child -> VIEW_TYPE_GROUP_CHILD
        is TimelineDisplayRow.Card -> VIEW_TYPE_CARD
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_GROUP -> GroupHolder(inf.inflate(R.layout.item_timeline_group, parent, false))
            // Child rows reuse CardHolder with a different layout, so that layout must contain
            // every view id CardHolder looks up.
            VIEW_TYPE_GROUP_CHILD -> CardHolder(inf.inflate(R.layout.item_notification_group_child, parent, false))
            else -> CardHolder(inf.inflate(R.layout.item_notification, parent, false))
        }
    }

    // The casts hold because getItemViewType and onCreateViewHolder map each row variant to the
    // matching holder class.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is TimelineDisplayRow.Header -> (holder as GroupHolder).bind(row.group, row.expanded)
            is TimelineDisplayRow.Card -> (holder as CardHolder).bind(row.record)
            is TimelineDisplayRow.Child -> (holder as CardHolder).bind(row.record)
        }
    }

    // Inner so that bind can read the adapter's feedback map and callbacks.
    inner class CardHolder(private val v: View) : RecyclerView.ViewHolder(v) {
        private val card: MaterialCardView = v.findViewById(R.id.timeline_card)
        private val icon: TextView = v.findViewById(R.id.timeline_card_app_icon)
        private val appName: TextView = v.findViewById(R.id.timeline_card_app_name)
        private val time: TextView = v.findViewById(R.id.timeline_card_time)
        private val title: TextView = v.findViewById(R.id.timeline_card_title)
        private val body: TextView = v.findViewById(R.id.timeline_card_text)
        private val tags: LinearLayout = v.findViewById(R.id.timeline_card_tags)
        private val decision: TextView = v.findViewById(R.id.timeline_card_decision)
        private val feedbackState: TextView = v.findViewById(R.id.timeline_card_feedback)
        private val count: TextView = v.findViewById(R.id.timeline_card_count)
        private val expand: ImageButton = v.findViewById(R.id.timeline_card_expand)
        private val actions: LinearLayout = v.findViewById(R.id.timeline_card_actions)

        /**
         * Holders are recycled, so every field, listener and visibility is set on each call. A
         * view left untouched would show the previous record's state.
         */
        fun bind(hit: HitRecord) {
            // A null or blank app label falls back to the package name. With a blank label and
            // package "com.x", the icon shows "C".
            val label = hit.appLabel?.takeIf { it.isNotBlank() } ?: hit.packageName
            icon.text = label.take(1).uppercase()
            appName.text = label
            time.text = Texts.time(hit.postTimeMs)
            // A null or blank title shows a fixed placeholder instead of an empty line.
            title.text = hit.title?.takeIf { it.isNotBlank() } ?: "（无标题）"
            body.text = hit.text.orEmpty()
            body.visibility = if (hit.text.isNullOrBlank()) View.GONE else View.VISIBLE
            decision.text = Texts.decision(hit.decision)
            decision.setTextColor(Texts.decisionColor(v.context, hit.decision))
            // The count line appears only when updateTimes is above zero, but its text is still
            // filled so the view never keeps a recycled value.
            count.isVisible = hit.updateTimes > 0
            count.text = v.context.getString(R.string.nf_timeline_group_updates, hit.updateTimes)
            // Old chips are cleared first, or a recycled card would stack the previous record's
            // tags on top of the new ones.
            tags.removeAllViews()
            for (tagLabel in Texts.hitTags(hit)) {
                val chip = TextView(v.context).apply {
                    text = tagLabel
                    setTextColor(ContextCompat.getColor(v.context, R.color.brand_primary))
                    textSize = 11f
                    setBackgroundResource(R.drawable.bg_pill)
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // LayoutParams margins are in raw pixels, so this gap is 6 px at any screen
                    // density.
                    lp.marginEnd = 6
                    layoutParams = lp
                }
                tags.addView(chip)
            }
            // The action bar always starts closed. Its open state lives only in the view, so it is
            // lost when the row is rebound.
            actions.visibility = View.GONE
            expand.rotation = 0f
            val feedbackValue = feedback[hit.id]
            feedbackState.isVisible = feedbackValue != null
            // Any value other than 0 or 1 leaves the feedback view visible with empty text.
            feedbackState.text = when (feedbackValue) {
                0 -> v.context.getString(R.string.nf_ai_card_feedback_normal)
                1 -> v.context.getString(R.string.nf_ai_card_feedback_spam)
                else -> ""
            }
            card.setOnLongClickListener {
                onFeedback(hit)
                true
            }
            expand.setOnClickListener {
                // Reads the current visibility instead of a stored flag, so each tap flips the bar
                // and the arrow together.
                val open = actions.visibility != View.VISIBLE
                actions.visibility = if (open) View.VISIBLE else View.GONE
                expand.rotation = if (open) 180f else 0f
            }
            card.setOnClickListener { onClick(hit) }
            v.findViewById<View>(R.id.timeline_card_restore).apply {
                // A disabled view does not deliver clicks, so the listener below fires only when
                // the record can be restored. The lower alpha marks the disabled state.
                val canRestore = RestorePolicy.canRestore(hit)
                isEnabled = canRestore
                alpha = if (canRestore) 1f else 0.4f
                setOnClickListener { onRestore(hit) }
            }
            v.findViewById<View>(R.id.timeline_card_dismiss).setOnClickListener { onDismiss(hit) }
            v.findViewById<View>(R.id.timeline_card_rule).setOnClickListener { onMakeRule(hit) }
            v.findViewById<View>(R.id.timeline_card_more).setOnClickListener { onMore(hit) }
        }
    }

    inner class GroupHolder(private val v: View) : RecyclerView.ViewHolder(v) {
        private val header: View = v.findViewById(R.id.timeline_group_header)
        private val icon: TextView = v.findViewById(R.id.timeline_group_icon)
        private val appName: TextView = v.findViewById(R.id.timeline_group_appname)
        private val count: TextView = v.findViewById(R.id.timeline_group_count)
        private val time: TextView = v.findViewById(R.id.timeline_group_time)
        private val title: TextView = v.findViewById(R.id.timeline_group_title)
        private val body: TextView = v.findViewById(R.id.timeline_group_text)
        private val expand: ImageButton = v.findViewById(R.id.timeline_group_expand)
        /**
         * Ties each action bucket to its capsule view, so one loop in bind can show or hide all
         * four.
         */
        private val capsules: Map<ActionBucket, TextView> = mapOf(
            ActionBucket.BLOCK to v.findViewById<TextView>(R.id.timeline_group_action_block),
            ActionBucket.LATER to v.findViewById<TextView>(R.id.timeline_group_action_later),
            ActionBucket.MUTE to v.findViewById<TextView>(R.id.timeline_group_action_mute),
            ActionBucket.DELIVER to v.findViewById<TextView>(R.id.timeline_group_action_deliver),
        )

        fun bind(group: TimelineGroup, expanded: Boolean) {
            val ctx = v.context
            // The header text, title and label come from the group's representative record, while
            // the count and time range cover the whole group.
            val representative = group.representative
            val label = representative.appLabel?.takeIf { it.isNotBlank() } ?: group.packageName
            icon.text = label.take(1).uppercase()
            appName.text = label
            count.text = ctx.getString(R.string.nf_timeline_group_count, group.count)
            time.text = TimelineRows.timeRange(group.firstPostTimeMs, group.lastPostTimeMs)
            title.text = representative.title?.takeIf { it.isNotBlank() } ?: "（无标题）"
            body.text = representative.text.orEmpty()
            body.isVisible = !representative.text.isNullOrBlank()

            // Buckets missing from the chip pairs are hidden. If the chips hold only BLOCK with 3,
            // the block capsule shows text built from 3 and the other three are hidden.
            val chips = TimelineRows.actionChips(group.actions).toMap()
            capsules.forEach { (bucket, view) ->
                val countValue = chips[bucket]
                view.isVisible = countValue != null
                if (countValue != null) view.text = ctx.getString(bucket.textRes, countValue)
            }

            // The arrow points down when expanded and is turned a quarter turn when folded. Unlike
            // the card arrow, this comes from the row data, so it survives rebinding.
            expand.rotation = if (expanded) 0f else -90f
            expand.contentDescription = ctx.getString(
                if (expanded) R.string.nf_timeline_group_collapse_cd else R.string.nf_timeline_group_expand_cd,
                group.count,
            )
            val first = Texts.clock(group.firstPostTimeMs)
            val last = Texts.clock(group.lastPostTimeMs)
            // The header's accessibility text repeats the label, the count and the first and last
            // clock times, choosing the wording by expansion state.
            header.contentDescription = ctx.getString(
                if (expanded) R.string.nf_timeline_group_header_cd_expanded else R.string.nf_timeline_group_header_cd_folded,
                label,
                group.count,
                first,
                last,
            )
            // Both the header and the arrow only report the group. The caller must build new rows
            // and call submit to change what is shown.
            header.setOnClickListener { onToggleGroup(group) }
            expand.setOnClickListener { onToggleGroup(group) }
        }
    }

    // getItemViewType returns these values and onCreateViewHolder switches on them. Any unknown
    // value falls back to the plain card layout.
    companion object {
        const val VIEW_TYPE_CARD = 0
        const val VIEW_TYPE_GROUP = 1
        const val VIEW_TYPE_GROUP_CHILD = 2
    }
}
