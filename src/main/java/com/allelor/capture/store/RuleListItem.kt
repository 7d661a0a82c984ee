package com.allelor.capture.store

/**
 * 规则页列表一行的摘要。
 *
 * - [conditionSummary] 条件的文字摘要。
 * - [actionTypes] 动作类型列表。
 */
data class RuleListItem(
    val id: Int,
    val description: String,
    val enabled: Boolean,
    val lastModifyTime: Long,
    val priority: Int,
    val actionTypes: List<Int>,
    val conditionSummary: String,
)
