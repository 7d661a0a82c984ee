package org.allelor.app.data

import org.allelor.app.contract.HitRecord

/**
 * Both calls suspend, so they must be called from a coroutine.
 */
interface TimelineGroupStore {
    /** Cards and groups for the given day range, paged by [limit] and [offset]. */
    suspend fun rows(dayStart: Long, dayEnd: Long, filter: TimelineFilter, limit: Int, offset: Int): List<TimelineRow>

    /** The member records of [group]. */
    suspend fun children(group: TimelineGroup, filter: TimelineFilter): List<HitRecord>
}
