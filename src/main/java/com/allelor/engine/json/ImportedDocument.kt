package com.allelor.engine.json

import com.allelor.engine.model.AppUnit
import com.allelor.engine.model.Rule

/** The result of a tolerant import. */
data class ImportedDocument(
    val rules: List<Rule>,
    val excludedApps: List<AppUnit>,
    val settings: Map<String, String>,
    val schemaVersion: Int,
    val warnings: List<String>,
)
