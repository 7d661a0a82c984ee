/*
 * Stores each emitted rule list on the activity, then redraws the rules, the timeline and the
 * filter lists from it.
 */
package org.allelor.app.ui

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import org.allelor.app.contract.Rule

internal class RulesCollector(private val activity: MainActivity) : FlowCollector<List<Rule>> {
    override suspend fun emit(value: List<Rule>) {
        activity.rules = value
        activity.rulesPage.rulesLoading.visibility = View.GONE
        activity.renderRules()
        activity.renderTimeline()
        activity.renderFilterLists()
        // A highlight that is waiting for rules is applied once they arrive, then cleared so later
        // emissions don't repeat it.
        activity.pendingHighlight?.let { id ->
            activity.rulesAdapter.highlight(id)
            activity.pendingHighlight = null
        }
    }
}
