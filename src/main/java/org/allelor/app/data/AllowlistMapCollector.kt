/*
 * Replaces each value from an upstream flow with a fresh allowlist read from the repository, so
 * every value triggers exactly one read.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.FlowCollector

import org.allelor.app.contract.AllowlistEntry

internal class AllowlistMapCollector<T>(
    private val collector: FlowCollector<List<AllowlistEntry>>,
    private val repository: StoreRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as Number).toLong()
        // The incoming value is only a trigger, and downstream never sees its number.
        collector.emit(repository.readAllowlist())
    }
}
