package com.allelor.capture.exec

/**
 * 规划的动作（出队条目）
 */
data class PlannedAction(
    val type: Int,
    val ruleId: Long? = null,
    val domain: String? = null,
    val source: String = "rule",
    val executeAtMs: Long? = null,
    /** 动作延迟时间 */
    val actionDelayTime: Long? = null,
    val hideTemplateTitle: String? = null,
    val hideTemplateText: String? = null,
    val soundUri: String? = null,
    val notifyTitle: String? = null,
    val notifyText: String? = null,
    val notifyScreenOn: Boolean = false,
    val ttsTemplate: String? = null,
    val ttsBypassDnd: Boolean = false,
    /** 触发按钮名 */
    val triggerButtonNames: List<String> = emptyList(),
    /** Webhook URL/Body/HTTP 方法/Headers */
    val webhookUrl: String? = null,
    val webhookBody: String? = null,
    val webhookMethod: Int = 0,
    val webhookHeaders: String? = null,
    val webhookDistinct: Boolean = true,
)
