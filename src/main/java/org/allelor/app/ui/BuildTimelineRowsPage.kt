/*
 * Forwards a timeline page request unchanged to the activity's own row builder, so callers get a
 * RowsPage without calling the activity directly.
 */
package org.allelor.app.ui

import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule

internal suspend fun buildTimelineRowsPage(
    activity: MainActivity,
    snapshot: List<HitRecord>,
    scope: TimelineScope,
    filter: HistoryFilterState,
    rulesSnapshot: List<Rule>,
    limit: Int,
    excludeOngoing: Boolean
): MainActivity.RowsPage =
    activity.buildTimelineRows(snapshot, scope, filter, rulesSnapshot, limit, excludeOngoing)
