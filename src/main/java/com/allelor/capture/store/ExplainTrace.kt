/*
 * Bundles one notification record with its rule matches, executed and suppressed actions,
 * decision, reason and timing values into a single immutable value.
 */
package com.allelor.capture.store

import com.allelor.engine.ExecutedAction
import com.allelor.engine.SuppressedAction
import com.allelor.engine.record.NotificationRecord

/**
 * Only outcome and appliedAtMs are nullable; every other field must be supplied.
 */
data class ExplainTrace(
    val record: NotificationRecord,
    val matches: List<MatchTrace>,
    val executed: List<ExecutedAction>,
    val suppressed: List<SuppressedAction>,
    val outcome: String?,
    val appliedAtMs: Long?,
    val qaDecision: String,
    val reason: String,
    val timeBase: String,
    val postTime: Long,
    val evalMs: Long,
    val latencyMs: Long,
)
