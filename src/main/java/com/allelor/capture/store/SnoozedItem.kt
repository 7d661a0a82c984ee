package com.allelor.capture.store

import com.allelor.engine.model.AppUnit

/**
 * 已稍后提醒条目。
 *
 * @property title 原通知标题快照，可能为 null。
 * @property canRestore 是否仍可恢复。
 */
data class SnoozedItem(
    val recordId: Long,
    val key: String,
    val app: AppUnit,
    val title: String?,
    val text: String?,
    val snoozeUntilMs: Long,
    val ruleId: Int?,
    val postTime: Long,
    val restoreState: String,
    val canRestore: Boolean,
)
