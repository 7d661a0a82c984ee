package com.allelor.capture.store

/**
 * 一条规则各维度（App/正文/时间/周几/充电/亮灭屏）的命中状态。
 */
data class MatchConditions(
    val app: Boolean = true,
    val text: Boolean = true,
    val time: Boolean = true,
    val week: Boolean = true,
    val charge: Boolean = true,
    val screen: Boolean = true,
)
