package org.allelor.app.ui

import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule
import org.allelor.app.data.TimelineGroup

/**
 * Loads the child rows of a timeline [group].
 *
 * With a single query the rows come straight from the timeline store. With
 * several queries each one is run separately and the results are merged,
 * deduped by row id and sorted by `postTimeMs` desc, then id desc.
 *
 * @param scope timeline scope used to build the queries.
 * @param filter the [HistoryFilterState] snapshot used to build the queries.
 * @param rulesSnapshot rules list used to build the queries.
 * @param activity source of the timeline repository and the ongoing-excluded
 *   flag.
 * @param group the parent group whose children are loaded.
 */
internal class ToggleGroupChildren(
    private val scope: TimelineScope,
    private val filter: HistoryFilterState,
    private val rulesSnapshot: List<Rule>,
    private val activity: MainActivity,
    private val group: TimelineGroup,
) {
    /** Load and return the children of [group]. */
    suspend fun load(): List<HitRecord> {
        val queries = TimelineRows.queriesOf(scope, filter, rulesSnapshot, activity.ongoingExcluded())
        // Size 0 also takes this branch, where first() throws NoSuchElementException, so queriesOf
        // must return at least one query. A single query keeps the store's own row order.
        return if (queries.size <= 1) {
            activity.repo.timeline.children(group, queries.first())
        } else {
            // One row can match several queries; distinctBy keeps its first copy. Id breaks
            // postTimeMs ties: rows at 1000 ms with ids 7 and 9 list 9 first.
            queries.flatMap { activity.repo.timeline.children(group, it) }
                .distinctBy { it.id }
                .sortedWith(compareByDescending<HitRecord> { it.postTimeMs }.thenByDescending { it.id })
        }
    }
}
