/*
 * Sits between a hit-list flow and a downstream collector. Each emitted list goes through the
 * repository's filter and then the store's ordering before it is passed on.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.FlowCollector
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord

// Forwards each hit list filtered and sorted newest first.
class FakeHitStoreObserveCollector(
    private val collector: FlowCollector<List<HitRecord>>,
    private val store: FakeRepository.FakeHitStore,
    private val repository: FakeRepository,
    private val filter: HitFilter,
) : FlowCollector<List<HitRecord>> {

    override suspend fun emit(value: List<HitRecord>) {
        // Filtering runs first, then newestFirst, which resolves with store as the implicit
        // receiver.
        collector.emit(with(store) { repository.applyFilter(value, filter).newestFirst() })
    }
}
