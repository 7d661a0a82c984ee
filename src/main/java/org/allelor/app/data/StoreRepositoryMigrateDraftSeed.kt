package org.allelor.app.data

import com.allelor.engine.model.Rule
import kotlinx.coroutines.runBlocking

/**
 * Replaces the seeded runtime rules in [snapshot] with UI rules imported from [document]:
 * deletes the snapshot rules from the store, clears the UI rules, imports [document] with
 * overwrite, and returns the store rule count plus the UI rule count afterwards.
 */
internal fun StoreRepository.migrateDraftSeed(snapshot: List<Rule>, document: String): Int {
    for (rule in snapshot) store.rules.delete(rule.id)
    putUiRules(emptyList())

    // Blocks the calling thread until the import completes, so the returned count includes the
    // imported rules.
    runBlocking {
        importDraftOverwrite(document)
    }

    return store.rules.count() + uiRules().size
}
