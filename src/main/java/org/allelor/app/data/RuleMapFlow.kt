/*
 * Maps a Long flow to rule lists. Each collect call collects the source anew, and RuleMapCollector
 * turns every source value into the repository's current rules.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.allelor.app.contract.Rule

private class RuleMapFlow(
    private val source: Flow<Long>,
    private val repository: StoreRepository,
) : Flow<List<Rule>> {
    override suspend fun collect(collector: FlowCollector<List<Rule>>) {
        source.collect(RuleMapCollector<Long>(collector, repository))
    }
}
