/*
 * Polls the repository for hits that match a filter, re-running the same query and emitting its
 * result every 1.5 seconds until the collecting coroutine is cancelled.
 */
package org.allelor.app.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord

private suspend fun FlowCollector<List<HitRecord>>.observeHits(
    repository: StoreRepository,
    filter: HitFilter,
) {
    while (true) {
        emit(repository.query(filter, 500, 0))
        delay(1_500)
    }
}
