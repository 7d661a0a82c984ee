package com.allelor.engine.model

/**
 * 单个"动作"组件。
 *
 * 除 [type] 外各字段均有默认值（数值缺失 -> 0，bool 缺失 -> false，其余缺失 -> null）。
 */
data class Action(
    /** 动作类型。*/
    val type: Int,
    /** 动作延迟；缺失 = 0。*/
    val actionDelayTime: Long = 0,
    val forceMute: Boolean = false,
    val includeOngoing: Boolean = false,
    val dismissedNotify: Boolean = false,
    val hideTemplate: HideTemplate? = null,
    val laterTimeOfDay: Int? = null,
    val laterTimeOfDays: List<Int>? = null,
    val notifyAction: NotifyAction? = null,
    val soundUri: String? = null,
    val triggerButtonAction: TriggerButtonAction? = null,
    val ttsAction: TtsAction? = null,
    val webhook: Webhook? = null,
)
