/*
 * Declares storage for notification history records: insert, filtered and paged listing, a
 * string-keyed count map from a given time, lookup of the record behind a decision, and age- and
 * size-based cleanup.
 */
package com.allelor.engine.store

import com.allelor.engine.record.NotificationRecord

/** 通知记录仓库。 */
interface RecordRepository {
    fun insert(record: NotificationRecord): Long
    /**
     * Paging uses limit and offset, so the defaults return the first 50 matches.
     */
    fun list(filter: HistoryFilter, limit: Int = 50, offset: Int = 0): List<NotificationRecord>
    fun count24h(nowMs: Long = System.currentTimeMillis()): Map<String, Int>

    /** 给定通知 key + 评估时间，返回对应的记录。 */
    fun explain(notificationKey: String, evalMs: Long): NotificationRecord?
    fun explainById(id: Long): NotificationRecord?

    /** 清除指定时间之前的记录，返回删除条数。 */
    fun clearBefore(evalMs: Long): Int

    /** 清理过期/超量的历史记录。 */
    fun cleanup(
        nowMs: Long = System.currentTimeMillis(),
        retentionDays: Int = 7,
        maxRows: Int = 2000,
    ): Int
}
