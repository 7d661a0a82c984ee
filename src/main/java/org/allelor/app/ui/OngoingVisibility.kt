/*
 * Filters hit records for display: snoozed records are always dropped, and ongoing ones are
 * dropped unless showOngoing is true. enabled treats a setting string as true only for "true" in
 * any letter case, so null gives false.
 */
package org.allelor.app.ui

import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.RestoreState
import org.allelor.app.data.OngoingPolicy

object OngoingVisibility {
    fun visible(hits: List<HitRecord>, showOngoing: Boolean): List<HitRecord> =
        hits.filter { hit ->
            hit.restoreState != RestoreState.SNOOZED &&
                (showOngoing || !hit.isOngoing)
        }

    fun visibleCount(hits: List<HitRecord>, showOngoing: Boolean): Int =
        visible(hits, showOngoing).size

    fun excludeFromTimeline(showOngoing: Boolean): Boolean =
        OngoingPolicy.excludeFromTimeline(showOngoing)

    fun enabled(raw: String?): Boolean = raw.equals("true", ignoreCase = true)
}
