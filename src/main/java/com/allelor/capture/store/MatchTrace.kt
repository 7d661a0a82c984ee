package com.allelor.capture.store

/**
 * 一条命中规则的快照：规则 id、命中时的动作集合与各维度命中状态。
 *
 * @param actions 命中时配置的动作序数集合。
 * @param conditions 该条规则各维度（App/正文/时间/周几/充电/亮灭屏）的命中状态。
 */
data class MatchTrace(
    val ruleId: Int,
    val actions: List<Int>,
    val conditions: MatchConditions = MatchConditions(),
)
