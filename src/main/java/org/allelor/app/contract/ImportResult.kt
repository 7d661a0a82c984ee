/*
 * Carries import outcome counts, per-item error pairs and optional non-fatal warnings.
 */
package org.allelor.app.contract

data class ImportResult(
    val imported: Int,
    val skipped: Int,
    val overwritten: Int,
    val errors: List<Pair<String, String>>,
    val warnings: List<String> = emptyList()
)
