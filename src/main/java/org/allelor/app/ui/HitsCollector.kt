/*
 * Stores each emitted hit list on the activity, derives the snoozed subset from it, then redraws
 * the timeline.
 */
package org.allelor.app.ui

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.RestoreState

internal class HitsCollector(private val activity: MainActivity) : FlowCollector<List<HitRecord>> {
    override suspend fun emit(value: List<HitRecord>) {
        activity.hits = value
        activity.snoozed = value.filter { it.restoreState == RestoreState.SNOOZED }
        // While debugHoldLoading is set, the loading indicator stays visible even after hits
        // arrive.
        if (!activity.debugHoldLoading) activity.binding.timelineLoading.visibility = View.GONE
        activity.renderTimeline()
    }
}
