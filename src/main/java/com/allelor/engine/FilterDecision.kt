package com.allelor.engine

import com.allelor.engine.model.AppUnit
import com.allelor.engine.record.MachineLearningInfo

/**
 * The recorded outcome of one evaluation.
 */
data class FilterDecision(
    val eventSeq: Long,
    val notificationKey: String,
    val appUnit: AppUnit,
    val reason: DecisionReason,
    val hitRuleIds: List<Int>,
    val matches: List<RuleMatch>,
    val executed: List<ExecutedAction>,
    val suppressed: List<SuppressedAction>,
    val qaDecision: QaDecision,
    val evalMs: Long,
    val judgmentMs: Long = evalMs,
    val timeBase: TimeBase = TimeBase.RECEIPT,
    /** Evaluation latency in microseconds. */
    val evalLatencyUs: Long,
    val engineVersion: String = "1.0.0",
    val machineLearning: MachineLearningInfo = MachineLearningInfo()
)
