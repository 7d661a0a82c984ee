package org.allelor.app.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<String?>.observeSetting(
    store: StoreRepository.StoreSettingsStore,
    key: String,
    repository: StoreRepository,
) {
    // The revision is read before the first value, so a write made while that value is being
    // handled is seen by the first revision check. The first value is emitted at once.
    var lastRevision = repository.revision.value
    emit(store.get(key))
    delay(1_500)
    while (true) {
        val revision = repository.revision.value
        // Several revision changes between two polls produce a single re-read and emission.
        if (revision != lastRevision) {
            lastRevision = revision
            emit(store.get(key))
        }
        delay(1_500)
    }
}
