/*
 * Holds one notification as an immutable record covering its identity, text, timing, analysis
 * results, executed and suppressed actions, and engine diagnostics. Most fields have defaults, so
 * callers need only supply appUID, key, postTime, updateTimestamp and evalMs. judgmentMs copies
 * evalMs unless it is given separately. effectiveDismissReason is recomputed on every read from
 * dismissReason and the executed actions.
 */
package com.allelor.engine.record

import com.allelor.engine.ActionCodes
import com.allelor.engine.ExecutedAction
import com.allelor.engine.QaDecision
import com.allelor.engine.SuppressedAction
import com.allelor.engine.TimeBase
import com.allelor.engine.model.AppUnit

/**
 * Core notification record.
 */
data class NotificationRecord(
    val id: Long = 0,

    // --- Identity ---
    val appUID: AppUnit,
    val originalAppUID: AppUnit? = null,
    val key: String,
    val channel: String? = null,

    // --- Text ---
    val title: String? = null,
    val text: String? = null,
    val subText: String? = null,
    val bigText: String? = null,
    val shortStyle: String? = null,
    val textTruncated: Boolean = false,

    // --- Timing ---
    val postTime: Long,
    val updateTimestamp: Long,
    val dismissTime: Long? = null,

    // --- Analysis (all default-safe) ---
    val type: Int = 0,
    /** Why the notification was dismissed; 0 when not set */
    val dismissReason: Int = 0,
    val updateTimes: Int = 0,
    val filterRuleIds: List<Int> = emptyList(),
    val isOnGoing: Boolean = false,

    // --- Extensible metadata ---
    val extra: Map<String, String> = emptyMap(),

    // --- Structured sub-objects ---
    val ranking: RankingInfo = RankingInfo(),
    val machineLearning: MachineLearningInfo = MachineLearningInfo(),
    val executed: List<ExecutedAction> = emptyList(),
    val suppressed: List<SuppressedAction> = emptyList(),
    val throttled: List<String> = emptyList(),
    val restoreState: RestoreState = RestoreState.NONE,

    // --- Engine diagnostics ---
    val evalMs: Long,
    val evalLatencyUs: Long? = null,
    val judgmentMs: Long = evalMs,
    val timeBase: TimeBase = TimeBase.RECEIPT,

    // --- Schema meta ---
    val engineVersion: String = "1.0.0",
    val schemaVersion: Int = 1,

    val qaDecision: QaDecision = QaDecision.DELIVER
) {
    /**
     * Effective dismiss reason — uses explicit [dismissReason] if set,
     * otherwise infers from [executed] action types.
     */
    val effectiveDismissReason: Int get() {
        // An explicit reason always wins, even when the executed actions would imply a different
        // one.
        if (dismissReason != DismissReasons.NONE) return dismissReason
        // Checks run in a fixed priority, not in list order, so an executed list holding both
        // LATER and DISMISS actions yields RULE_DISMISS.
        return when {
            executed.any { it.type == ActionCodes.DISMISS } -> DismissReasons.RULE_DISMISS
            executed.any { it.type == ActionCodes.LATER } -> DismissReasons.RULE_LATER
            // Reached when executed is empty or has none of these three action types.
            executed.any { it.type == ActionCodes.HIDE_CONTENT } -> DismissReasons.RULE_HIDE_CONTENT
            else -> DismissReasons.NONE
        }
    }
}
