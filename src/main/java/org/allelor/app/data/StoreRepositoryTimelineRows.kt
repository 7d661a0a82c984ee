package org.allelor.app.data

import com.allelor.capture.store.TimelineItem

/**
 * One page ([limit]/[offset]) of timeline rows between [dayStartMs] and [dayEndMs], matched
 * against [filter]. Single items become cards; group items go through [groupRowOf], and groups
 * it maps to null are left out.
 */
internal suspend fun StoreRepository.timelineRows(
    filter: TimelineFilter,
    dayStartMs: Long,
    dayEndMs: Long,
    limit: Int,
    offset: Int,
): List<TimelineRow> {
    val storeFilter = storeFilterOf(filter)
    // showOngoing is the inverse of excludeOngoing, so the default filter keeps ongoing rows.
    // Groups dropped as null can leave a page shorter than limit.
    return store.history.queryTimeline(
        dayStartMs, dayEndMs, storeFilter, limit, offset,
        showOngoing = !filter.excludeOngoing,
    ).mapNotNull { item ->
        when (item) {
            is TimelineItem.Single -> TimelineRow.Card(toHit(item.record))
            is TimelineItem.Group -> groupRowOf(item.group)
        }
    }
}
