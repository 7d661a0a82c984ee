/*
 * Implements a flow of hit lists that wraps a source flow. Each collect subscribes to the source
 * and routes every emission through FakeHitStoreObserveCollector, so each downstream collector
 * receives filtered, newest-first lists.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord

class FakeHitStoreObserveFlow(
    private val source: Flow<List<HitRecord>>,
    private val store: FakeRepository.FakeHitStore,
    private val repository: FakeRepository,
    private val filter: HitFilter,
) : Flow<List<HitRecord>> {

    override suspend fun collect(collector: FlowCollector<List<HitRecord>>) {
        // Every collect call starts its own collection of the source, and nothing is cached
        // between collectors.
        source.collect(
            FakeHitStoreObserveCollector(
                collector = collector,
                store = store,
                repository = repository,
                filter = filter,
            ),
        )
    }
}
