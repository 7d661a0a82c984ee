/*
 * Builds one timeline page on the IO dispatcher and, unless a newer load has begun, publishes its
 * rows, paging flag and visible count to the activity; every outcome clears timelineLoadingMore.
 */
package org.allelor.app.ui

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule

internal suspend fun MainActivity.runLoadTimelineRows(
    snapshot: List<HitRecord>,
    excludeOngoing: Boolean,
    token: Int,
    scope: TimelineScope,
    filter: HistoryFilterState,
    rulesSnapshot: List<Rule>,
    limit: Int,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            buildTimelineRowsPage(this@runLoadTimelineRows, snapshot, scope, filter, rulesSnapshot, limit, excludeOngoing)
        }
    }.onSuccess { page ->
        // A newer load has started since this one; drop the stale page.
        if (token != rowsLoadToken) {
            timelineLoadingMore = false
            return@onSuccess
        }
        val rows = page.rows
        timelineRows = rows
        timelineHasMore = page.hasMore
        timelineLoadingMore = false
        // Drops expansion state for groups that are no longer in the rows, and touches the
        // collections only when the sizes differ.
        val visible = TimelineRows.retainVisibleGroups(rows, expandedGroups)
        if (visible.size != expandedGroups.size) {
            expandedGroups.retainAll(visible)
            groupChildren.keys.retainAll(visible)
        }
        val visibleCount = OngoingVisibility.visibleCount(snapshot, showOngoing)
        submitTimelineRows(visibleCount)
    }.onFailure {
        timelineLoadingMore = false
        // runCatching also catches cancellation, so it is rethrown here to stop the coroutine
        // rather than show a timeline error.
        if (it is CancellationException) throw it
        showTimelineError()
    }
}
