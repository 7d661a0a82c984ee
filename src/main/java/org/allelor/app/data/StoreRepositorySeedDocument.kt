package org.allelor.app.data

import org.allelor.app.contract.ConflictPolicy
import org.allelor.app.contract.ImportResult

/** Imports [document] into [rules], skipping rules that already exist. */
internal suspend fun StoreRepository.seedDocument(document: String): ImportResult =
    rules.importJson(document, ConflictPolicy.SKIP)
