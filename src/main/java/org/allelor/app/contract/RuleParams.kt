package org.allelor.app.contract

/**
 * 规则动作参数。
 */
data class RuleParams(
    /** 分组时间窗（秒）。 */
    val groupWindowSec: Int? = null,
    /** 延后时长（分钟）。 */
    val deferMinutes: Int? = null,
    /** 是否延后到结束时刻，而不是按 [deferMinutes] 的固定时长。 */
    val deferUntilEnd: Boolean = false,
    /** 是否静默本规则的摘要通知，默认 true。 */
    val muteSummary: Boolean = true,
)
