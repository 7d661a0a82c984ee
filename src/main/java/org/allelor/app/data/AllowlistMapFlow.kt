/*
 * Wraps a Long flow so that each emitted number triggers a fresh allowlist read. Each collect call
 * collects the source anew through AllowlistMapCollector.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.allelor.app.contract.AllowlistEntry

private class AllowlistMapFlow(
    private val source: Flow<Long>,
    private val repository: StoreRepository,
) : Flow<List<AllowlistEntry>> {
    override suspend fun collect(collector: FlowCollector<List<AllowlistEntry>>) {
        source.collect(AllowlistMapCollector<Long>(collector, repository))
    }
}
