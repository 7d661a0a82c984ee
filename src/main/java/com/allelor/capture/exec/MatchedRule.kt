package com.allelor.capture.exec

/**
 * 一条把当前推送匹配上的规则
 */
data class MatchedRule(
    /** 规则 ID */
    val ruleId: Long,
    /**
     * 该规则的多个动作类型码 [ActionCode]。
     */
    val actions: List<Int> = emptyList(),
    /** 本规则命中时的条件组 */
    val conditions: ConditionBits = ConditionBits.ALL,
)
