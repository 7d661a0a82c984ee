package org.allelor.app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.allelor.capture.store.Grouping
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.RestoreState
import org.allelor.app.contract.Rule
import org.allelor.app.data.TimelineGroup
import org.allelor.app.data.TimelineRow
import org.allelor.app.databinding.ActivityMainBinding

class MainActivity : NfActivity() {
    companion object {
        // Upper bound on rows fetched per query for one day.
        private const val GROUP_PARENT_LIMIT = 500
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var timelineAdapter: TimelineAdapter
    private var hits: List<HitRecord> = emptyList()
    private var timelineRows: List<TimelineRow> = emptyList()
    private var timelineScope: TimelineScope = TimelineScope.ALL
    private var committedFilter: HistoryFilterState = HistoryFilterState()
    private var feedbackLabels: Map<Long, Int>? = null
    private var rules: List<Rule> = emptyList()
    private val expandedGroups = LinkedHashSet<String>()
    private val groupChildren = LinkedHashMap<String, List<HitRecord>>()
    private var showOngoing = false

    private suspend fun buildTimelineRows(
        snapshot: List<HitRecord>,
        scope: TimelineScope,
        filter: HistoryFilterState,
        rules: List<Rule>,
        targetVisible: Int,
        excludeOngoing: Boolean,
    ): RowsPage {
        val history = snapshot.filter { it.restoreState != RestoreState.SNOOZED }
        // Only the seven newest local days that have non-snoozed records are scanned, newest
        // first.
        val dayStarts = history.map { Grouping.startOfLocalDay(it.postTimeMs) }
            .distinct().sortedDescending().take(7)
        val queries = TimelineRows.queriesOf(scope, filter, rules, excludeOngoing)
        val all = ArrayList<TimelineRow>(targetVisible)
        var hasMore = false
        for (dayStart in dayStarts) {
            val remaining = targetVisible - all.size
            // This loop runs only when a later day exists, so a page filled exactly by the
            // previous day still reports more.
            if (remaining <= 0) { hasMore = true; break }
            val dayEnd = Grouping.endOfLocalDay(dayStart)
            // One row beyond the target lets a full page show whether more exists, capped at
            // GROUP_PARENT_LIMIT. With targetVisible 50, each query fetches 51 rows.
            val fetchPerQuery = minOf(targetVisible + 1, GROUP_PARENT_LIMIT)
            val dbRows = queries.map { q ->
                repo.timeline.rows(dayStart, dayEnd, q, fetchPerQuery, 0)
            }.let(TimelineRows::merge).filter { acceptsPackage(filter, it) }
            val dayCards = TimelineRows.copyCards(
                history.filter {
                    it.postTimeMs >= dayStart && it.postTimeMs < dayEnd
                },
                scope, filter,
            )
            val dayRows = (dbRows + dayCards
                .filterNot { excludeOngoing && it.isOngoing }
                .map { TimelineRow.Card(it) }).let(TimelineRows::sortRows)
            all.addAll(dayRows.take(remaining))
            if (dayRows.size > remaining) { hasMore = true; break }    // day longer than remaining → stop
        }
        return RowsPage(all, hasMore)
    }

    private fun acceptsPackage(filter: HistoryFilterState, row: TimelineRow): Boolean =
        when (row) {
            is TimelineRow.Card -> TimelineRows.acceptsPackage(filter, row.record.packageName)
            is TimelineRow.Group -> TimelineRows.acceptsPackage(filter, row.group.packageName)
        }

    private fun submitTimelineRows(visibleRecordCount: Int = OngoingVisibility.visibleCount(hits, showOngoing)) {
        val display = TimelineRows.displayRows(timelineRows, expandedGroups, groupChildren)
        // Neither empty message shows while loading is visible.
        val loading = binding.timelineLoading.visibility == View.VISIBLE
        timelineAdapter.submit(display, feedbackLabels)
        binding.timelineList.visibility = if (display.isNotEmpty()) View.VISIBLE else View.GONE
        binding.timelineEmpty.visibility =
            if (visibleRecordCount == 0 && !loading) View.VISIBLE else View.GONE
        // Records exist, but the filters hide every row.
        binding.timelineFilterEmpty.visibility =
            if (visibleRecordCount > 0 && display.isEmpty() && !loading) View.VISIBLE else View.GONE
    }

    private fun toggleGroup(group: TimelineGroup) {
        val gk = group.groupKey
        if (gk in expandedGroups) {
            // Dropping the cached children makes the next expand reload them.
            expandedGroups.remove(gk); groupChildren.remove(gk)
            submitTimelineRows(); return
        }
        // These are captured before launching, so changing the filter or rules while children load
        // does not change what this tap loads.
        val scope = timelineScope; val filter = committedFilter; val rules = rules
        lifecycleScope.launch {
            // If loading fails, the group still expands, with no children, rather than staying
            // collapsed.
            val children = runCatching {
                withContext(Dispatchers.IO) { loadChildren(scope, filter, rules, this@MainActivity, group) }
            }.getOrDefault(emptyList())
            groupChildren[gk] = children
            expandedGroups.add(gk)
            submitTimelineRows()
        }
    }

    /**
     * This does not resubmit, so callers must refresh the list.
     */
    private fun collapseGroups() {
        expandedGroups.clear(); groupChildren.clear()
    }

    private fun ongoingExcluded(): Boolean = OngoingVisibility.excludeFromTimeline(showOngoing)
}
