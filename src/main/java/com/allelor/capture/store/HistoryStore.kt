package com.allelor.capture.store

import com.allelor.engine.record.NotificationRecord
import org.json.JSONException

/**
 * 历史存储契约。
 */
interface HistoryStore {

    @Throws(JSONException::class)
    fun insert(record: NotificationRecord): Long

    /** 按记录 ID 取单条记录。 */
    fun get(recordId: Long): NotificationRecord?

    /** 按记录 ID 查判定解释。 */
    fun explain(recordId: Long): ExplainTrace?

    /** 取某 key 最新一条记录。 */
    fun latest(key: String): NotificationRecord?

    /** 取 key 在评估时间点 [evalMs] 对应的记录。 */
    fun find(key: String, evalMs: Long): NotificationRecord?

    /** 按 key 与评估时间点查判定解释。 */
    fun explainByKey(key: String, evalMs: Long): ExplainTrace?

    /** 标记某 key 的记录已被移除（dismissTime + dismissReason）。 */
    fun markDismissed(key: String, dismissTimeMs: Long, dismissReason: Int): Int

    /** 按筛选条件计数。 */
    fun count(filter: HistoryFilter): Int

    /**
     * 按 [filter] 游标分页；[after] 为上一页末尾游标（首页为 null），[limit] 为页大小。
     */
    fun page(filter: HistoryFilter, limit: Int = 50, after: HistoryCursor? = null): HistoryPage

    /** 查询 [dayStart, dayEnd] 区间内的分组。 */
    fun queryGroups(
        dayStart: Long,
        dayEnd: Long,
        filter: HistoryFilter,
        showOngoing: Boolean = false,
        showSnoozed: Boolean = false,
    ): List<RecordGroup>

    /** 查询 [dayStart, dayEnd] 区间内的时间线记录。 */
    fun queryTimeline(
        dayStart: Long,
        dayEnd: Long,
        filter: HistoryFilter,
        limit: Int,
        offset: Int,
        showOngoing: Boolean = false,
        showSnoozed: Boolean = false,
    ): List<TimelineItem>

    /** 按 (appPkg, appUser, bucketStart) 查分组内子记录。 */
    fun queryGroupChildren(
        appPkg: String,
        appUser: Int,
        bucketStart: Long,
        filter: HistoryFilter,
        showOngoing: Boolean = false,
        showSnoozed: Boolean = false,
    ): List<NotificationRecord>

    /** 统计近 24 小时的记录，按键返回计数。 */
    fun count24h(
        nowMs: Long = System.currentTimeMillis(),
        showOngoing: Boolean = false,
        showSnoozed: Boolean = false,
    ): Map<String, Int>

    /** 删除 [evalMs] 之前的记录。 */
    fun clearBefore(evalMs: Long): Int

    /** 按保留天数与条数上限裁剪记录。 */
    fun cleanup(
        nowMs: Long = System.currentTimeMillis(),
        retentionDays: Int? = null,
        maxRows: Int? = null,
    ): Int
}
