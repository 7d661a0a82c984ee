/*
 * Holds the engine's result for one notification event: the reason code, the QA verdict, the
 * matched rules, the planned and suppressed actions, and timing data. Every field except eventSeq
 * and notificationKey has a default, so a decision built from only those two reports
 * REASON_NO_MATCH with no actions, hits or matches.
 */
package com.allelor.capture.exec

/**
 * QA 之后的引擎结果。
 */
data class EngineDecision(
    val eventSeq: Long,
    val notificationKey: String,
    val reason: String = REASON_NO_MATCH,
    /** QA 决策结果。 */
    val qaDecision: String? = null,
    /** 计划执行的动作。 */
    val actions: List<PlannedAction> = emptyList(),
    /** 命中的规则 id 列表。 */
    val hitRuleIds: List<Int> = emptyList(),
    val evalLatencyUs: Long = 0L,
    val evalMs: Long? = null,
    val engineVersion: String = "unknown",
    /** 命中规则。 */
    val matches: List<MatchedRule> = emptyList(),
    /** 被抑制掉的动作。 */
    val suppressed: List<SuppressedAction> = emptyList(),
    val machineLearning: MachineLearningScore = MachineLearningScore(),
    val timeBase: String? = null
) {
    /**
     * These reason codes are plain strings meant for the reason field, which defaults to
     * REASON_NO_MATCH.
     */
    companion object {
        const val REASON_SELF = "SELF"
        const val REASON_EXCLUDED = "EXCLUDED"
        const val REASON_HIT_NO_ACTION = "HIT_NO_ACTION"
        const val REASON_NO_MATCH = "NO_MATCH"
        const val REASON_GROUP_SUMMARY_SUPPRESSED = "GROUP_SUMMARY_SUPPRESSED"
        const val REASON_ALL_SUPPRESSED = "ALL_SUPPRESSED"
        const val REASON_RULE_MATCH = "RULE_MATCH"
    }
}
