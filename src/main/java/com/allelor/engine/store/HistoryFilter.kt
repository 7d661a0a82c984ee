/*
 * Bundles optional criteria for a history query, and each field defaults to null.
 */
package com.allelor.engine.store

import com.allelor.engine.QaDecision

data class HistoryFilter(
    val qaDecisions: List<QaDecision>? = null,
    val packageName: String? = null,
    val ruleId: Int? = null,
    val fromMs: Long? = null,
    val toMs: Long? = null,
    val dismissReason: Int? = null,
)
