/*
 * Adapts a rules flow failure to showRulesError, ignoring the collector and exception it is given.
 */
package org.allelor.app.ui

import kotlinx.coroutines.flow.FlowCollector
import org.allelor.app.contract.Rule

internal suspend fun MainActivity.showRulesFlowError(@Suppress("UNUSED_PARAMETER") collector: FlowCollector<List<Rule>>, @Suppress("UNUSED_PARAMETER") e: Throwable) {
    showRulesError()
}
