package org.allelor.app.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.allelor.app.R
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule
import org.allelor.app.databinding.ActivityMainBinding

class MainActivity : NfActivity() {
    lateinit var binding: ActivityMainBinding
    var showOngoing = false
    var hits: List<HitRecord> = emptyList()
    private var timelineLoadedItems = TIMELINE_PAGE_ITEMS
    var rules: List<Rule> = emptyList()
    var rowsLoadToken = 0
    private var timelineScope = TimelineScope.ALL
    private var committedFilter = HistoryFilterState()
    private lateinit var ruleEditLauncher: ActivityResultLauncher<Intent>
    private var feedbackLabels: Map<Long, Int> = emptyMap()

    private fun promptFeedback(hit: HitRecord) {
        lifecycleScope.launch {
            val readiness = AiFeedbackFlow.readiness(this@MainActivity)
            when (readiness.gate) {
                AiFeedbackFlow.Gate.DISABLED -> showSnackbar(getString(R.string.nf_ai_feedback_need_enable))
                AiFeedbackFlow.Gate.UNAVAILABLE -> {
                    // Falls back to a generic reason when readiness gives none.
                    val reason = readiness.reason ?: getString(R.string.nf_ai_unavailable_missing)
                    showSnackbar(getString(R.string.nf_ai_feedback_unavailable, reason))
                }
                else -> AiFeedbackSheet.show(this@MainActivity) { choice ->
                    submitFeedback(hit, choice)
                }
            }
        }
    }

    fun submitFeedback(hit: HitRecord, choice: AiFeedbackChoice) {
        lifecycleScope.launch {
            when (val result = AiFeedbackFlow.submit(this@MainActivity, hit.id, choice)) {
                is AiFeedbackResult.Saved -> {
                    // Records the returned label for this hit before re-rendering so the timeline
                    // shows it.
                    feedbackLabels = feedbackLabels + (hit.id to result.label)
                    renderTimeline()
                    val message = if (result.changed) {
                        getString(R.string.nf_ai_feedback_saved, choice.text, result.count)
                    } else {
                        getString(R.string.nf_ai_feedback_duplicate, choice.text, result.count)
                    }
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                }
                AiFeedbackResult.Failed -> {
                    Toast.makeText(this@MainActivity, R.string.nf_ai_feedback_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun openRuleEditor(ruleId: String) {
        ruleEditLauncher.launch(RuleEditActivity.intent(this, ruleId))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent)
    }

    override fun onBackPressed() {
        // Back closes the innermost open layer first: filter panel, then FAB group, then expanded
        // sheet, and only then the default action.
        when {
            binding.mainFilterPanel.visibility == View.VISIBLE -> closeFilterPanel()
            binding.mainFabGroup.visibility == View.VISIBLE -> closeFabGroup()
            sheetHost.isExpanded() -> collapseSheet()
            else -> super.onBackPressed()
        }
    }

    private fun observeData() {
        lifecycleScope.launch {
            repo.hits.observe(HitFilter())
                .catch {
                    hits = emptyList()
                    renderTimeline()
                }
                .collect {
                    hits = it
                    renderTimeline()
                }
        }
        lifecycleScope.launch {
            repo.rules.observeRules()
                .catch {
                    rules = emptyList()
                    renderTimeline()
                }
                .collect {
                    rules = it
                    renderTimeline()
                }
        }
        lifecycleScope.launch {
            repo.settings.observe("capture_state").collect { state -> renderCaptureState(state) }
        }
    }

    fun renderTimeline() {
        val visible = OngoingVisibility.visible(hits, showOngoing)
        renderStats(visible)
        renderScopeChips(visible)
        renderSnoozedPin()
        renderFilterChips()
        // Provisional empty state; it stays hidden while the loading indicator is visible so it
        // does not flash before data arrives.
        binding.timelineEmpty.visibility =
            if (visible.isEmpty() && binding.timelineLoading.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        loadTimelineRows()
    }

    private fun loadTimelineRows(reset: Boolean = false) {
        // A reset collapses groups and goes back to the first page of TIMELINE_PAGE_ITEMS.
        if (reset) {
            collapseGroups()
            timelineLoadedItems = TIMELINE_PAGE_ITEMS
        }
        // Fields are copied into locals on the main thread so the background grouping works on one
        // consistent snapshot even if hits, rules, scope or filter change meanwhile.
        val source = hits
        val ongoingExcluded = ongoingExcluded()
        val scope = timelineScope
        val filter = committedFilter
        val ruleMap = rules
        val targetItems = timelineLoadedItems
        // Each call takes a fresh token, so only the most recently started load may write to the
        // views; results from earlier loads are dropped after grouping.
        val token = ++rowsLoadToken
        lifecycleScope.launch {
            val grouped = withContext(Dispatchers.Default) {
                val vis = OngoingVisibility.visible(source, ongoingExcluded).filter(scope, filter)
                TimelineGrouper.group(vis, ruleMap)
            }
            // A newer load has started; drop this stale result.
            if (token != rowsLoadToken) return@launch

            // Replaces the provisional empty state set in renderTimeline once the scoped and
            // filtered result is known.
            binding.timelineEmpty.visibility =
                if (grouped.isEmpty()) View.VISIBLE else View.GONE
            val shown =
                grouped.take(targetItems)
            // The footer counts the groups still hidden: with 45 groups and 30 loaded, it offers
            // 15 more. No footer when everything fits.
            val footer = if (grouped.size > shown.size) loadMoreSpec(grouped.size - shown.size) else null
            binding.timelineRows.update(
                groups = shown,
                scope = scope,
                emptyMessage = getString(
                    when (scope) {
                        TimelineScope.SNOOZED -> R.string.nf_timeline_empty_snoozed
                        TimelineScope.UNMATCHED -> R.string.nf_timeline_empty_unmatched
                        else -> R.string.nf_timeline_empty
                    },
                ),
                onOpen = { requestOpenHit(it) },
                onSnooze = { requestSnoozeHit(it) },
                onUndo = { requestUndoHit(it) },
                footer = footer,
                footerTag = FOOTER_TAG_LOAD_MORE,
            )
        }
    }

    companion object {
        private const val TIMELINE_PAGE_ITEMS = 30
        private const val FOOTER_TAG_LOAD_MORE = "timeline-load-more"
    }
}
