package com.allelor.capture.exec

/**
 * 单个动作执行后的结果。
 *
 * @param type 动作 type
 * @param domain 动作域
 * @param ruleId 触发本次执行的规则 id
 * @param outcome 执行结果
 * @param degradeReason 降级原因
 * @param appliedAtMs 执行完成的时刻（ms）
 */
data class ExecutedActionDetail(
    val type: Int,
    val domain: String? = null,
    val ruleId: Long? = null,
    val outcome: String,
    val degradeReason: String? = null,
    val appliedAtMs: Long = 0L,
    val source: String = "rule"
)
