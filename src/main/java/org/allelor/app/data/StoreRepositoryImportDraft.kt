package org.allelor.app.data

import org.allelor.app.contract.ConflictPolicy

/** Imports [document] into [rules], overwriting rules that already exist. */
internal suspend fun StoreRepository.importDraftOverwrite(document: String) =
    rules.importJson(document, ConflictPolicy.OVERWRITE)
