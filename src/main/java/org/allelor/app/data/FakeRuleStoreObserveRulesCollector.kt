/*
 * Re-sorts each rule list from the source using the repository's sortedRules before forwarding it
 * downstream.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.FlowCollector
import org.allelor.app.contract.Rule

class FakeRuleStoreObserveRulesCollector(
    private val collector: FlowCollector<List<Rule>>,
    private val repository: FakeRepository,
) : FlowCollector<List<Rule>> {

    override suspend fun emit(value: List<Rule>) {
        // sortedRules resolves with repository as the implicit receiver.
        collector.emit(with(repository) { value.sortedRules() })
    }
}
