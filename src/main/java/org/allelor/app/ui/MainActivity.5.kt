package org.allelor.app.ui

import android.app.Dialog
import android.os.Build
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.allelor.app.R
import org.allelor.app.contract.HitRecord
import org.allelor.app.databinding.ActivityMainBinding

class MainActivity : NfActivity() {

    companion object

    lateinit var binding: ActivityMainBinding

    /** 拉取与渲染所需的数据。 */
    var hits: List<HitRecord> = emptyList()


    /**
     * 等待通知权限授予后再恢复的记录。
     */
    private var pendingRestore: HitRecord? = null
    var showOngoing: Boolean = false
    var snoozed: List<HitRecord> = emptyList()
    /**
     * The timeline starts with every record in scope.
     */
    private var timelineScope: TimelineScope = TimelineScope.ALL
    private lateinit var notificationPermissionLauncher:
        androidx.activity.result.ActivityResultLauncher<String>

    private fun applyShowOngoing(checked: Boolean) {
        // 切换时保存设置并刷新视图。
        showOngoing = checked
        // The setting is stored as the string "true" or "false"; the write runs asynchronously,
        // and the redraw below does not wait for it.
        lifecycleScope.launch { repo.settings.put("show_ongoing", if (checked) "true" else "false") }
        collapseGroups()
        renderTimeline()
    }

    // ==================== 前台时间线：统计条 / 筛选 chip / snoozed 区 ====================

    private fun renderStats(visible: List<HitRecord>) {
        // 用同一份可见列表派生统计条的计数。
        binding.timelineStats.text =
            "全部 ${visible.size} · 已过滤 ${TimelineScope.FILTERED.count(visible)} · " +
                "已放行 ${TimelineScope.UNFILTERED.count(visible)}"
    }

    /**
     * Chip counts come from the same visible list as the stats bar, so both always show the same
     * numbers.
     */
    private fun renderScopeChips(visible: List<HitRecord>) {
        val all = binding.timelineScopeAll
        val filtered = binding.timelineScopeFiltered
        val unfiltered = binding.timelineScopeUnfiltered

        styleFilterChip(
            all,
            getString(
                R.string.nf_chip_count,
                getString(R.string.nf_timeline_scope_all),
                TimelineScope.ALL.count(visible),
            ),
            timelineScope == TimelineScope.ALL,
        )
        styleFilterChip(
            filtered,
            getString(
                R.string.nf_chip_count,
                getString(R.string.nf_timeline_scope_filtered),
                TimelineScope.FILTERED.count(visible),
            ),
            timelineScope == TimelineScope.FILTERED,
        )
        styleFilterChip(
            unfiltered,
            getString(
                R.string.nf_chip_count,
                getString(R.string.nf_timeline_scope_unfiltered),
                TimelineScope.UNFILTERED.count(visible),
            ),
            timelineScope == TimelineScope.UNFILTERED,
        )
    }

    private fun styleFilterChip(chip: TextView, text: String, selected: Boolean) {
        chip.text = text
        chip.setTextColor(
            androidx.core.content.ContextCompat.getColor(
                this,
                if (selected) R.color.brand_primary else R.color.text_secondary,
            ),
        )
        // Unselected chips have no background at all, only the secondary text color.
        chip.background = if (selected) getDrawable(R.drawable.bg_pill) else null
        chip.setTypeface(null, if (selected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }

    private fun bindTimelineFilter() {
        binding.timelineScopeAll.setOnClickListener {
            timelineScope = TimelineScope.ALL
            // Every scope change collapses groups before redrawing, the same order used when
            // toggling ongoing items.
            collapseGroups()
            renderTimeline()
        }
        binding.timelineScopeFiltered.setOnClickListener {
            timelineScope = TimelineScope.FILTERED
            collapseGroups()
            renderTimeline()
        }
        binding.timelineScopeUnfiltered.setOnClickListener {
            timelineScope = TimelineScope.UNFILTERED
            collapseGroups()
            renderTimeline()
        }
        binding.timelinePinSnoozed.setOnClickListener { showSnoozedSheet() }
    }

    private fun renderSnoozedPin() {
        // 仅当存在待恢复 snoozed 记录时显示区块；空态不占屏幕。
        binding.timelinePinSnoozed.isVisible = snoozed.isNotEmpty()
        // The count text is set even while the pin is hidden, so it is already correct when it
        // becomes visible.
        binding.timelinePinSnoozed.text = getString(R.string.nf_snoozed_pin, snoozed.size)
    }

    /**
     * 弹出 snoozed 项列表，每项可点击「恢复」。
     */
    fun showSnoozedSheet() {
        lifecycleScope.launch {
            // 弹窗前抓一次最新列表；失败时沿用当前列表。
            snoozed = runCatching { repo.hits.listSnoozed() }.getOrDefault(snoozed)
            // Re-render the pin after the refresh so its count matches the rows the sheet is about
            // to show.
            renderSnoozedPin()

            val container = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(16, 8, 16, 8)
            }
            val scroll = ScrollView(this@MainActivity)
            val dialog = AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.nf_snoozed_title)
                .setView(scroll)
                .setPositiveButton(R.string.nf_action_close, null)
                .create()

            // The dialog is passed in so each row's restore action can dismiss it.
            renderSnoozedRows(container, dialog, snoozed)
            scroll.addView(container)
            dialog.show()
        }
    }

    private fun renderSnoozedRows(container: LinearLayout, dialog: Dialog, list: List<HitRecord>) {
        // Clearing first keeps the rows from being appended twice if the same container is
        // rendered again.
        container.removeAllViews()
        if (list.isEmpty()) {
            val empty = TextView(this).apply {
                text = getString(R.string.nf_snoozed_empty)
                textSize = 14f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary))
                setPadding(16, 24, 16, 24)
            }
            container.addView(empty)
            return
        }
        for (h in list) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = resources.getDimensionPixelSize(R.dimen.list_item_min)
            }
            val text = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
            val app = TextView(this).apply {
                // A missing app label falls back to the package name.
                this.text = h.appLabel ?: h.packageName
                textSize = 15f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_primary))
            }
            text.addView(app)
            val title = TextView(this).apply {
                // A null or blank title both fall back to the placeholder text.
                this.text = h.title?.takeIf { it.isNotBlank() } ?: "（无标题）"
                textSize = 13f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary))
                maxLines = 1
            }
            text.addView(title)
            val status = TextView(this).apply {
                // 有恢复时间时显示截止时间，否则显示延迟标签。
                val t = h.snoozeUntilMs
                this.text = if (t != null) {
                    getString(R.string.nf_snoozed_until, Texts.time(t))
                        ?: getString(R.string.nf_snoozed_tag)
                } else {
                    getString(R.string.nf_snoozed_tag)
                }
                textSize = 12f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.brand_primary))
            }
            text.addView(status)
            // Zero width with weight 1 lets the text column take the leftover width, keeping the
            // restore action at the row's end.
            row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            val restore = TextView(this).apply {
                this.text = getString(R.string.nf_snoozed_restore)
                textSize = 14f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.brand_primary))
                setPadding(16, 12, 8, 12)
                setOnClickListener {
                    lifecycleScope.launch {
                        // The sheet closes only when the restore reports success; on failure it
                        // stays open with the same rows.
                        if (restoreHitNow(h)) dialog.dismiss()
                    }
                }
            }
            row.addView(restore)
            container.addView(row)
        }
    }

    private fun restoreHit(hit: HitRecord) {
        // The restorability check runs first, so the user is never asked for notification
        // permission for a hit that cannot be restored.
        if (!RestorePolicy.canRestore(hit)) {
            showSnackbar(getString(R.string.nf_detail_not_restorable))
            return
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // prompt and restore at once.
        if (Build.VERSION.SDK_INT >= 33 && !SnoozeRestore.canPost(this)) {
            // 等待通知权限授予后回放；记住待恢复项，授权结果由 launcher 触发。
            pendingRestore = hit
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        lifecycleScope.launch { restoreHitNow(hit) }
    }
}
