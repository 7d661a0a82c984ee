package com.allelor.engine

/** 被消解的动作：类型 + 来源规则 id + 消解者。 */
data class SuppressedAction(val type: Int, val ruleId: Int, val eliminatedBy: String)
