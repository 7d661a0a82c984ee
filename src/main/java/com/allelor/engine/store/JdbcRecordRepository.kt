/*
 * Stores and reads notification records over JDBC through the shared NotificationRecordSql column
 * list. Inserts bind that list's values by position, and rows come back through mapRow. Each query
 * builds its WHERE clauses from HistoryFilter and appends arguments in the same order as the ?
 * placeholders, so clauses and args must always be added together. list and page return newest
 * first by eval_ms, then id. pageByPostTime walks oldest first by post_time, then id. The cleanup
 * methods delete records by age cutoff and by row cap, and also prune non-PENDING action_queue
 * rows.
 */
package com.allelor.engine.store

import com.allelor.engine.QaDecision
import com.allelor.engine.record.NotificationRecord
import java.sql.ResultSet

/** Shared-SQL RecordRepository. */
class JdbcRecordRepository(private val db: JdbcDatabase) : RecordRepository {

    /**
     * Returns the generated id of the new row, or 0 when the driver reports no generated key.
     */
    override fun insert(record: NotificationRecord): Long =
        db.connection.prepareStatement(NotificationRecordSql.INSERT, java.sql.Statement.RETURN_GENERATED_KEYS).use { ps ->
            NotificationRecordSql.args(record).forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            ps.executeUpdate()
            // The key result set is closed here, separately from the statement that owns it.
            ps.generatedKeys.use { if (it.next()) it.getLong(1) else 0L }
        }

    /**
     * The order of the steps below matters: each clause's value goes into args right after its
     * placeholder, and limit and offset are bound last.
     */
    override fun list(filter: HistoryFilter, limit: Int, offset: Int): List<NotificationRecord> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<Any>()
        filter.qaDecisions?.let { decisions ->
            if (decisions.isEmpty()) return emptyList()
            clauses += "qa_decision IN (" + decisions.joinToString(", ") { "?" } + ")"
            // Each decision is bound by its wire string, which is the form stored in qa_decision.
            decisions.forEach { args += it.wire }
        }
        filter.packageName?.let { clauses += "app_pkg = ?"; args += it }
        filter.dismissReason?.let { clauses += "dismiss_reason = ?"; args += it }
        filter.fromMs?.let { clauses += "eval_ms >= ?"; args += it }
        filter.toMs?.let { clauses += "eval_ms <= ?"; args += it }
        // For example, packageName plus fromMs gives " WHERE app_pkg = ? AND eval_ms >= ?", with
        // args [pkg, fromMs].
        val where = if (clauses.isEmpty()) "" else " WHERE " + clauses.joinToString(" AND ")
        // Filter rule matching happens in-process and BEFORE pagination, so matching rows
        // are not dropped by a LIMIT/OFFSET applied in SQL.
        // Fetch all remaining filtered rows (date-desc), then filter + paginate in-process.
        filter.ruleId?.let { ruleId ->
            val sql = "SELECT * FROM notification_records$where ORDER BY eval_ms DESC, id DESC"
            // This branch loads every row that passes the other clauses, so its cost grows with
            // the table; offset and limit apply only to rule matches.
            return db.query(sql, *args.toTypedArray()) { mapRow(it) }
                .filter { ruleId in it.filterRuleIds }
                .drop(offset)
                .take(limit)
        }
        // LIMIT and OFFSET are the last two placeholders, so limit and offset are appended after
        // all filter args.
        val sql = "SELECT * FROM notification_records$where ORDER BY eval_ms DESC, id DESC LIMIT ? OFFSET ?"
        args += limit
        args += offset
        return db.query(sql, *args.toTypedArray()) { mapRow(it) }
    }

    /**
     * When several rows share the key and eval_ms, the one with the highest id is returned.
     */
    override fun explain(notificationKey: String, evalMs: Long): NotificationRecord? = db.query(
        "SELECT * FROM notification_records WHERE \"key\" = ? AND eval_ms = ? ORDER BY id DESC LIMIT 1",
        notificationKey, evalMs,
    ) { mapRow(it) }.firstOrNull()

    /**
     * Paged list: [filter] plus an optional keyset cursor `(afterEvalMs, afterId)` (the
     * eval_ms / id of the last row already fetched). Returns at most [limit] rows ordered
     * newest-first. SQL-side pagination, unlike [list]'s rule branch.
     */
    fun page(filter: HistoryFilter, afterEvalMs: Long?, afterId: Long?, limit: Int): List<NotificationRecord> {
        // A zero or negative limit returns an empty list without running a query.
        if (limit <= 0) return emptyList()
        val clauses = mutableListOf<String>()
        val args = mutableListOf<Any>()
        filter.qaDecisions?.let { decisions ->
            if (decisions.isEmpty()) return emptyList()
            clauses += "qa_decision IN (" + decisions.joinToString(", ") { "?" } + ")"
            decisions.forEach { args += it.wire }
        }
        filter.packageName?.let { clauses += "app_pkg = ?"; args += it }
        filter.dismissReason?.let { clauses += "dismiss_reason = ?"; args += it }
        filter.fromMs?.let { clauses += "eval_ms >= ?"; args += it }
        filter.toMs?.let { clauses += "eval_ms <= ?"; args += it }
        // The cursor applies only when both values are given; one alone is ignored. After a last
        // row with eval_ms=500 and id=42, the next page starts with rows at eval_ms<500, or
        // eval_ms=500 with id<42, which matches the DESC order.
        if (afterEvalMs != null && afterId != null) {
            clauses += "(eval_ms < ? OR (eval_ms = ? AND id < ?))"
            args += afterEvalMs; args += afterEvalMs; args += afterId
        }
        val where = if (clauses.isEmpty()) "" else " WHERE " + clauses.joinToString(" AND ")
        args += limit
        return db.query(
            "SELECT * FROM notification_records$where ORDER BY eval_ms DESC, id DESC LIMIT ?",
            *args.toTypedArray(),
        ) { mapRow(it) }
    }

    override fun explainById(id: Long): NotificationRecord? = db.query(
        "SELECT * FROM notification_records WHERE id = ?",
        id,
    ) { mapRow(it) }.firstOrNull()

    /**
     * Filters on post_time rather than eval_ms and does not use filter.dismissReason, fromMs or
     * toMs. Its keyset cursor moves forward in ascending order.
     */
    fun pageByPostTime(
        filter: HistoryFilter,
        fromPostTimeMs: Long?,
        toPostTimeMs: Long?,
        afterPostTimeMs: Long?,
        afterId: Long?,
        limit: Int,
    ): List<NotificationRecord> {
        if (limit <= 0) return emptyList()
        val clauses = mutableListOf<String>()
        val args = mutableListOf<Any>()
        filter.qaDecisions?.let { decisions ->
            if (decisions.isEmpty()) return emptyList()
            clauses += "qa_decision IN (" + decisions.joinToString(", ") { "?" } + ")"
            decisions.forEach { args += it.wire }
        }
        filter.packageName?.let { clauses += "app_pkg = ?"; args += it }
        fromPostTimeMs?.let { clauses += "post_time >= ?"; args += it }
        toPostTimeMs?.let { clauses += "post_time <= ?"; args += it }
        if (afterPostTimeMs != null && afterId != null) {
            // This is the ascending version of page's cursor: it takes rows after
            // (afterPostTimeMs, afterId) in post_time, id order.
            clauses += "(post_time > ? OR (post_time = ? AND id > ?))"
            args += afterPostTimeMs; args += afterPostTimeMs; args += afterId
        }
        val where = if (clauses.isEmpty()) "" else " WHERE " + clauses.joinToString(" AND ")
        args += limit
        return db.query(
            "SELECT * FROM notification_records$where ORDER BY post_time ASC, id ASC LIMIT ?",
            *args.toTypedArray(),
        ) { mapRow(it) }
    }

    /** Row count per QA decision over the last 24 hours; every decision is present, 0 if none. */
    override fun count24h(nowMs: Long): Map<String, Int> {
        val out = linkedMapOf<String, Int>()
        // Every known decision is seeded with 0 and then overwritten by query results; a stored
        // value outside QaDecision adds an extra key.
        QaDecision.values().forEach { out[it.wire] = 0 }
        // 86_400_000 ms is 24 hours, so rows with eval_ms at or after nowMs minus one day are
        // counted.
        db.query(
            "SELECT qa_decision, COUNT(*) FROM notification_records WHERE eval_ms >= ? GROUP BY qa_decision",
            nowMs - 86_400_000L,
        ) { rs -> rs.getString(1) to rs.getInt(2) }.forEach { out[it.first] = it.second }
        return out
    }

    override fun clearBefore(evalMs: Long): Int =
        db.update("DELETE FROM notification_records WHERE eval_ms < ?", evalMs)

    override fun cleanup(nowMs: Long, retentionDays: Int, maxRows: Int): Int {
        // The Long literal makes the product Long, so 7 days gives a 604_800_000 ms window without
        // Int overflow.
        val cutoff = nowMs - retentionDays * 86_400_000L
        var n = 0
        n += db.update("DELETE FROM notification_records WHERE eval_ms < ?", cutoff)
        // Runs after the age delete and keeps only the newest maxRows rows by eval_ms, then id.
        n += db.update(
            "DELETE FROM notification_records WHERE id NOT IN " +
                "(SELECT id FROM notification_records ORDER BY eval_ms DESC, id DESC LIMIT ?)",
            maxRows,
        )
        n += db.update(
            "DELETE FROM action_queue WHERE state <> 'PENDING' AND created_at < ?",
            cutoff,
        )
        // The total includes deleted action_queue rows as well as deleted records.
        return n
    }

    /**
     * Each step is skipped when its parameter is null; unlike cleanup, action_queue deletions are
     * not added to the returned count.
     */
    fun cleanupPolicy(nowMs: Long, retentionDays: Int?, maxRows: Int?): Int {
        var n = 0
        if (retentionDays != null) {
            val cutoff = nowMs - retentionDays * 86_400_000L
            n += db.update("DELETE FROM notification_records WHERE eval_ms < ?", cutoff)
            db.update("DELETE FROM action_queue WHERE state <> 'PENDING' AND created_at < ?", cutoff)
        }
        if (maxRows != null) {
            n += db.update(
                "DELETE FROM notification_records WHERE id NOT IN " +
                    "(SELECT id FROM notification_records ORDER BY eval_ms DESC, id DESC LIMIT ?)",
                maxRows,
            )
        }
        return n
    }

    private fun mapRow(rs: ResultSet): NotificationRecord = NotificationRecordSql.fromColumns { raw(rs, it) }

    private fun raw(rs: ResultSet, column: String): Any? {
        val value = rs.getObject(column)
        // wasNull turns a SQL NULL column into null before the value reaches fromColumns.
        return if (rs.wasNull()) null else value
    }
}
