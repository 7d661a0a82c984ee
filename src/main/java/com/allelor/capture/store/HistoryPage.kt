package com.allelor.capture.store

import com.allelor.engine.record.NotificationRecord

/**
 * 游标分页结果。
 */
data class HistoryPage(
    val items: List<NotificationRecord>,
    val next: HistoryCursor?,
    val hasMore: Boolean,
)
