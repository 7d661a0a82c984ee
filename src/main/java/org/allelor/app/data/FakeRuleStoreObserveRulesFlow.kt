/*
 * Implements a flow of rule lists. Each collect subscribes to the source and passes every emission
 * through FakeRuleStoreObserveRulesCollector, so collectors only see sorted rules.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.allelor.app.contract.Rule

class FakeRuleStoreObserveRulesFlow(
    private val source: Flow<List<Rule>>,
    private val repository: FakeRepository,
) : Flow<List<Rule>> {

    override suspend fun collect(collector: FlowCollector<List<Rule>>) {
        source.collect(FakeRuleStoreObserveRulesCollector(collector = collector, repository = repository))
    }
}
