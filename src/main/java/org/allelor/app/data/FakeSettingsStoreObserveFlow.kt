/*
 * Turns a flow of settings maps into a flow of one key's value. It emits null when the key is
 * absent or mapped to null, and emits once per map emission even when the value has not changed.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FakeSettingsStoreObserveFlow(
    private val source: Flow<Map<String, String?>>,
    private val key: String,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(
            FakeSettingsStoreObserveCollector(
                collector = collector,
                key = key,
            ),
        )
    }
}
