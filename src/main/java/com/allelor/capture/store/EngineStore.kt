/*
 * Wraps one SqlSession and hands it to each table-specific store, then adds operations that span
 * notification_records, action_queue and meta. snoozed pairs each snoozed record with its latest
 * LATER queue row to get a wake time and rule, and restoreCopy reposts a record through a
 * RestorePort before writing RESTORED_COPY. maintenance trims history and the queue in one
 * transaction. The restore window in snoozed and restoreCopy comes from restore_retention_days,
 * while maintenance uses history_retention_days. close closes the session that every store here is
 * built on.
 */
package com.allelor.capture.store

import com.allelor.capture.exec.ActionCode
import com.allelor.engine.record.RestoreState
import com.allelor.engine.samples.SamplePageSource
import com.allelor.engine.store.NotificationRecordSql
import org.json.JSONObject

/**
 * 持久层总入口：聚合规则、历史、排除App、设置、动作队列、ML 反馈，
 * 并提供稍后恢复查询、恢复副本、维护清理与元数据查询。
 */
class EngineStore(internal val session: SqlSession) : AutoCloseable {

    /**
     * Each store below is constructed over this same session instance, so they all share its
     * lifetime.
     */
    val rules: RuleStore = SqlRuleStore(session)
    val history: HistoryStore = SqlHistoryStore(session)
    val excludedApps: ExcludedAppStore = SqlExcludedAppStore(session)
    val settings: SettingsStore = SqlSettingsStore(session)
    val actionQueue: ActionQueueStore = SqlActionQueueStore(session)
    val feedback: MlFeedbackStore = SqlMlFeedbackStore(session)
    val samplePages: SamplePageSource = SqlSessionSamplePageSource(session)

    /**
     * Gives null when no meta row has this key or its value is null.
     */
    fun meta(key: String): String? =
        session.query("SELECT value FROM meta WHERE key = ?", listOf(key)).firstOrNull()?.string("value")

    /**
     * 稍后恢复 — 聚合“稍后恢复中”记录与对应 later 任务 snooze_until/恢复规则。
     */
    fun snoozed(nowMs: Long = System.currentTimeMillis(), limit: Int = 100): List<SnoozedItem> {
        // Clamped to 1..MAX_LIMIT, so 0 becomes 1 and 1000 becomes 500.
        val lim = limit.coerceIn(1, MAX_LIMIT)
        // Days become milliseconds in Long arithmetic: 7 gives 604,800,000 ms.
        val retentionMs = settings.getInt("restore_retention_days", 7) * 24L * 3_600_000L
        // Fetches lim*4 of the newest-evaluated rows, because the final order is by wake time and
        // only the top lim of this wider pool are kept.
        val rows = session.query(
            "SELECT * FROM notification_records WHERE restore_state = ? ORDER BY eval_ms DESC, id DESC LIMIT ?",
            listOf(RestoreState.SNOOZED.name, lim * 4),
        )
        // Runs one latestLater query per record. Afterwards, items with a known wake time come
        // first in ascending order, items with 0 go last, ties put higher record ids first, and
        // then lim are kept.
        return rows.map { NotificationRecordSql.fromColumns { column -> it.raw(column) } }
            .map { record ->
                // 取最新一条 later 任务（execute_at、含其 action_json 中的 rule_id）
                val later = latestLater(record.key)
                // 没有 later 任务的 rule_id 时，回退到记录中已执行的 later 动作（类型 -1）
                val ruleId = later?.ruleId ?: record.executed.firstOrNull { it.type == ActionCode.LATER }?.ruleId?.takeIf { it > 0 }
                // snoozeUntilMs is 0 when no LATER queue row was found. canRestore turns false
                // once the record's eval time is outside the window, e.g. evaluated 8 days ago
                // under the 7-day default.
                SnoozedItem(
                    recordId = record.id,
                    key = record.key,
                    app = record.appUID,
                    title = record.title,
                    text = record.text,
                    snoozeUntilMs = later?.snoozeUntilMs ?: 0L,
                    ruleId = ruleId,
                    postTime = record.postTime,
                    restoreState = record.restoreState.name,
                    canRestore = record.restoreState == RestoreState.SNOOZED &&
                        (nowMs - record.evalMs <= retentionMs),
                )
            }
            .sortedWith(
                compareBy<SnoozedItem> { it.snoozeUntilMs == 0L }
                    .thenBy { it.snoozeUntilMs }
                    .thenBy { -it.recordId },
            )
            .take(lim)
    }

    /**
     * 恢复副本：通过 [port] 重新发出通知副本，成功后将记录标记为 RESTORED_COPY。
     */
    fun restoreCopy(
        recordId: Long, port: RestorePort, nowMs: Long = System.currentTimeMillis()
    ): RestoreCopyResult {
        // Every refusal returns ok=false with a code. A missing record reports an empty state.
        val record = history.get(recordId) ?: return RestoreCopyResult(
            ok = false, recordId = recordId, state = "", code = "NOT_FOUND",
            message = "record not found",
        )
        // A record already copied is refused, so one notification is not reposted twice.
        if (record.restoreState == RestoreState.RESTORED_COPY)
            return RestoreCopyResult(false, recordId, record.restoreState.name, "ALREADY_RESTORED", null)
        // 过期判断（默认 7 天）
        val retentionMs = settings.getInt("restore_retention_days", 7) * 24L * 3_600_000L
        // The test is a strict >, so a record exactly at the window edge can still be restored.
        if (nowMs - record.evalMs > retentionMs) {
            return RestoreCopyResult(false, recordId, record.restoreState.name, "EXPIRED", null)
        }

        // Exceptions thrown by the port are captured rather than propagated.
        val repost = runCatching { port.repostCopy(record) }
        // onFailure is inline, so this return leaves restoreCopy itself. The message carries only
        // the exception's simple class name.
        repost.onFailure {
            return RestoreCopyResult(
                false, recordId, record.restoreState.name, "REPOST_FAILED", it.javaClass.simpleName,
            )
        }
        // A false result without an exception is also REPOST_FAILED. In both failure cases the
        // stored state is left untouched.
        if (!repost.getOrThrow()) {
            return RestoreCopyResult(false, recordId, record.restoreState.name, "REPOST_FAILED", null)
        }

        // 回写记录的恢复状态
        session.execute(
            "UPDATE notification_records SET restore_state = ?, dismiss_time = ? WHERE id = ?",
            listOf(RestoreState.RESTORED_COPY.name, nowMs, recordId),
        )
        // Reached only after the repost succeeded and the row was updated, with dismiss_time set
        // to nowMs.
        return RestoreCopyResult(true, recordId, RestoreState.RESTORED_COPY.name, "OK", null)
    }

    /** 将该 key 最新一条稍后恢复中的记录标记为已恢复。 */
    fun markRestored(key: String, nowMs: Long = System.currentTimeMillis()): Int =
        session.execute(
            "UPDATE notification_records SET restore_state = ?, dismiss_time = ? " +
                "WHERE id = (SELECT id FROM notification_records WHERE \"key\" = ? AND restore_state = ? " +
                "ORDER BY eval_ms DESC, id DESC LIMIT 1)",
            listOf(RestoreState.RESTORED.name, nowMs, key, RestoreState.SNOOZED.name),
        )

    /** 将该 key 最新一条记录标记为稍后恢复中。 */
    fun markSnoozed(key: String, nowMs: Long): Int =
        session.execute(
            "UPDATE notification_records SET restore_state = ? " +
                "WHERE id = (SELECT id FROM notification_records WHERE \"key\" = ? " +
                "ORDER BY eval_ms DESC, id DESC LIMIT 1)",
            listOf(RestoreState.SNOOZED.name, key),
        )

    /** 维护清理：按保留期与行数上限清理记录，并清理过期的非 PENDING 队列任务。 */
    fun maintenance(
        nowMs: Long = System.currentTimeMillis(),
        retentionDays: Int? = null,
        maxRows: Int? = null,
    ): MaintenanceResult {
        // Explicit arguments override settings. The fallbacks are 7 days and 2000 rows.
        val days = retentionDays ?: settings.getInt("history_retention_days", DEFAULT_RETENTION_DAYS)
        val max = maxRows ?: settings.getInt("history_retention_max", DEFAULT_MAX_ROWS)
        // Cutoff shared by records and queue rows: 7 days gives nowMs minus 604,800,000.
        val before = nowMs - days.toLong() * 24L * 3_600_000L
        // 一事务内完成：旧记录 + 超上限 + 非 PENDING 的旧队列任务
        return session.transaction {
            // The age pass runs first, so the cap only applies to the rows that remain.
            val trimmedByAge = session.execute(
                "DELETE FROM notification_records WHERE eval_ms < ?", listOf(before)
            )
            // Keeps the newest max rows by eval_ms, then id. With max 2000 and 2500 rows left, 500
            // are deleted.
            val trimmedByCap = session.execute(
                "DELETE FROM notification_records WHERE id NOT IN " +
                    "(SELECT id FROM notification_records ORDER BY eval_ms DESC, id DESC LIMIT ?)",
                listOf(max),
            )
            // Pending tasks survive whatever their age. Only other states created before the
            // cutoff are removed.
            val prunedQueue = session.execute(
                "DELETE FROM action_queue WHERE state <> 'PENDING' AND created_at < ?", listOf(before)
            )
            // Counted inside the transaction, after the deletes.
            val remaining = session.query("SELECT COUNT(*) AS n FROM notification_records")
                .firstOrNull()?.long("n") ?: 0L
            // deletedRecords sums both record passes.
            MaintenanceResult(
                deletedRecords = (trimmedByAge + trimmedByCap).toInt(),
                deletedQueueRows = prunedQueue,
                remainingRecords = remaining.toInt(),
            )
        }
    }

    /**
     * Missing meta keys fall back to "1" and "1.0.0".
     */
    fun schemaVersions(): Map<String, String> = mapOf(
        "schema_version" to (meta("schema_version") ?: "1"),
        "engine_version" to (meta("engine_version") ?: "1.0.0"),
    )

    override fun close() = session.close()

    // ---- 内部辅助：查询某条 record 最新 later 任务（含 snooze_until 与 rule_id） ----
    private class LaterMark(val snoozeUntilMs: Long, val ruleId: Int?)
    /**
     * Picks the highest-id LATER row for the key, and returns null when there is none.
     */
    private fun latestLater(key: String): LaterMark? {
        val row = session.query(
            "SELECT execute_at, action_json FROM action_queue WHERE notification_key = ? AND action_type = ? " +
                "ORDER BY id DESC LIMIT 1",
            listOf(key, ActionCode.LATER),
        ).firstOrNull() ?: return null
        // A null execute_at becomes 0, which snoozed treats as "no wake time" and sorts last.
        val snoozeUntil = row.long("execute_at") ?: 0L
        // Unparseable JSON, a missing rule_id, or a value of 0 or below all yield null.
        val ruleId = row.string("action_json")
            ?.let { runCatching { JSONObject(it).optInt("rule_id", 0) }.getOrNull() }
            ?.takeIf { it > 0 }
        return LaterMark(snoozeUntil, ruleId)
    }

    companion object {
        const val DIR_NAME = "engine"
        const val DB_NAME = "notifyzen.db"
        /**
         * Fallbacks for maintenance when neither an argument nor a setting is given.
         */
        const val DEFAULT_RETENTION_DAYS = 7
        const val DEFAULT_MAX_ROWS = 2000
        /**
         * Upper bound for the limit accepted by snoozed.
         */
        const val MAX_LIMIT = 500
    }
}
