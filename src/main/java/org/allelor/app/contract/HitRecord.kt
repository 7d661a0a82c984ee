package org.allelor.app.contract

/**
 * 单条命中日志。
 * [schemaVersion] 默认为 1。
 */
data class HitRecord(
    val id: Long,
    val eventId: String,
    val sbnKey: String?,
    val packageName: String,
    val appLabel: String?,
    val title: String?,
    val text: String?,
    val textTruncated: Boolean, // true 表示 text 已被截断
    val category: String?,
    val importance: Int?,
    val decision: Decision,
    val reason: Reason,
    val matchedRuleId: String?,
    val priority: Int?,
    val specificity: Int?,
    val conflictLosers: List<String> = emptyList(),
    val outcome: Outcome,
    val degradeReason: String?,
    val postTimeMs: Long,
    // snooze 取回状态与唤醒时刻；未 snooze 时 snoozeUntilMs 为 null。
    val restoreState: RestoreState = RestoreState.NONE,
    val snoozeUntilMs: Long? = null,
    // 更新次数与常驻标记；原始 postTime 由 [postTimeMs] 保留。
    val updateTimes: Int = 0,
    val isOngoing: Boolean = false,
    val evalMs: Long,
    val appliedMs: Long?,
    val evalLatencyUs: Long?,
    val engineVersion: String,
    val schemaVersion: Int = 1,
    // ML 门控的扁平诊断列；完整信息在 [trace] 内。mlScore 为 -1 表示未知。
    val mlScore: Float = -1.0f,
    val mlFiltered: Boolean = false,
    val mlModelVersion: Long = 0,
    val mlReason: String? = null,
    // 标记判定是否来自 AI；与 [mlScore] 同为扁平诊断列。
    val aiSource: Boolean = false,
    val trace: ExplainTrace?,
)
