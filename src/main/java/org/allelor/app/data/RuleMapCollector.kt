/*
 * Discards each upstream number and emits the repository's current rule list in its place, so
 * every source value triggers one fresh read.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.FlowCollector

import org.allelor.app.contract.Rule

internal class RuleMapCollector<T>(
    private val collector: FlowCollector<List<Rule>>,
    private val repository: StoreRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as Number).toLong()
        collector.emit(repository.currentRules())
    }
}
