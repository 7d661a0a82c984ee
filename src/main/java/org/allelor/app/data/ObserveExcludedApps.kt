/*
 * Polls the excluded-app store, emitting its full list at once and then every 1.5 seconds until
 * cancelled.
 */
package org.allelor.app.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<List<String>>.observeExcludedApps(
    store: StoreRepository.StoreExcludedAppStore,
) {
    while (true) {
        emit(store.list())
        delay(1_500)
    }
}
