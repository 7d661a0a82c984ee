/*
 * Counts from one import, with warnings, errors as number-message pairs, and the number of rules
 * requested.
 */
package com.allelor.engine.store

data class ImportResult(
    val imported: Int,
    val skipped: Int,
    val overwritten: Int,
    val warnings: List<String> = emptyList(),
    val errors: List<Pair<Int, String>> = emptyList(),
    val requested: Int = 0,
)
