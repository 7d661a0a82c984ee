/*
 * Groups optional filter values for notification history, each defaulting to null.
 */
package com.allelor.capture.store

/**
 * Use named arguments to set fields; HistoryFilter() leaves every field null.
 */
data class HistoryFilter(
    val packageName: String? = null,
    val userId: Int? = null,
    val qaDecision: String? = null,
    val dismissReason: Int? = null,
    val ruleId: Int? = null,
    val fromPostTimeMs: Long? = null,
    val toPostTimeMs: Long? = null,
    val restoreState: String? = null,
    val query: String? = null,
)
