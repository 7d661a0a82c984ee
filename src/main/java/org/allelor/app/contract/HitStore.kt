package org.allelor.app.contract

import kotlinx.coroutines.flow.Flow
import org.json.JSONException

/** 命中持久化。 */
interface HitStore {

    /** 写入一条命中记录（含 ExplainTrace）。 */
    @Throws(JSONException::class)
    suspend fun insert(hit: HitRecord)

    /** 按条件分页查询。 */
    suspend fun list(filter: HitFilter, limit: Int, offset: Int): List<HitRecord>

    /** 响应式 Flow，按条件订阅命中记录。 */
    fun observe(filter: HitFilter): Flow<List<HitRecord>>

    /** 聚合：近 24h 各 Decision 计数。 */
    suspend fun count24h(): Map<Decision, Int>

    /** 清理早于 [evalMs] 的记录，返回删除条数。 */
    suspend fun clearBefore(evalMs: Long): Int

    // ───────── snooze / SNOOZED 展示 ─────────

    /** SNOOZED 卡源：返回已 snooze 的命中记录。 */
    suspend fun listSnoozed(): List<HitRecord>

    /** 取回：按 [eventId] 经 [port] 复发副本，返回取回结果。 */
    suspend fun restoreCopy(
        eventId: String,
        port: CopyPort? = null,
    ): RestoreOutcome

    /** 标已取回：写入 restoreState（默认 RESTORED_COPY），返回是否写入。 */
    suspend fun markRestored(
        eventId: String,
        state: org.allelor.app.contract.RestoreState = org.allelor.app.contract.RestoreState.RESTORED_COPY,
    ): Boolean
}
