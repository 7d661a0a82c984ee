package org.allelor.app.data

import kotlinx.coroutines.flow.FlowCollector

// Forwards only the value stored under the observed key.
class FakeSettingsStoreObserveCollector(
    private val collector: FlowCollector<String?>,
    private val key: String,
) : FlowCollector<Map<String, String?>> {

    override suspend fun emit(value: Map<String, String?>) {
        // A missing key and a key stored with null both emit null.
        collector.emit(value[key])
    }
}
