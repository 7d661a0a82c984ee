/*
 * Stores notification records in one SQL table through a session and answers history queries
 * against it: keyset-paged listing, counts, lookups by id or key, per-decision counts over 24
 * hours, deletion and retention, and grouping by app and 10-minute bucket. Listing and counting
 * build their WHERE text and bound arguments with whereOf. Grouping uses groupWhereOf, which
 * always hides restored copies and can hide ongoing or snoozed rows. Grouping runs in two steps:
 * bucketsOf aggregates bucket keys in SQL, then rowsInBucket reads each bucket's rows, which
 * groupOf folds into a RecordGroup. Explain traces are rebuilt only from the stored record's own
 * fields and extra map.
 */
package com.allelor.capture.store

import com.allelor.engine.QaDecision
import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.record.RestoreState
import com.allelor.engine.store.NotificationRecordSql
import org.json.JSONArray

/**
 * [HistoryStore] 的 [SqlSession] 实现（表 `notification_records`）。
 *
 * - [page] keyset：按 `post_time DESC, id DESC` 总序。
 * - [cleanup]：maxRows = 按 `eval_ms DESC, id DESC` 保留最新 N 条。
 * - [markDismissed]：只更新该 key 最新一条记录（`WHERE id=(...)`）。
 *
 * 本体无可变状态。
 */
class SqlHistoryStore(private val session: SqlSession) : HistoryStore {

    /**
     * Column binding is left to NotificationRecordSql.args, and the Long from session.insert is
     * returned unchanged.
     */
    override fun insert(record: NotificationRecord): Long =
        session.insert(NotificationRecordSql.INSERT, NotificationRecordSql.args(record))

    override fun page(filter: HistoryFilter, limit: Int, after: HistoryCursor?): HistoryPage {
        // A zero or negative limit returns an empty final page without running a query.
        if (limit <= 0) return HistoryPage(emptyList(), null, hasMore = false)
        // Page size is capped at 500, so a request for 1000 rows returns at most 500.
        val n = limit.coerceIn(1, 500)
        val (where, args) = whereOf(filter, after)
        val rows = session.query(
            "SELECT * FROM notification_records$where " +
                "ORDER BY post_time DESC, id DESC LIMIT ?",
            args + n
        )
        val items = rows.map { NotificationRecordSql.fromColumns(it::raw) }
        // A full page is taken to mean more rows may follow. If exactly n rows were left, the next
        // call returns an empty page with hasMore false.
        val hasMore = items.size == n
        val lastItem = items.lastOrNull()
        // The cursor is the last row's (postTime, id). Passed back as `after`, it makes whereOf
        // add the keyset clause so the next page starts right after this row.
        val nextCursor =
            if (hasMore && lastItem != null) HistoryCursor(lastItem.postTime, lastItem.id)
            else null
        return HistoryPage(items, nextCursor, hasMore)
    }

    override fun count(filter: HistoryFilter): Int {
        // Uses the same filter clauses as page but no cursor, so every matching row is counted. A
        // missing row or a null count gives 0.
        val (where, args) = whereOf(filter, after = null)
        val row = session.query(
            "SELECT COUNT(*) AS n FROM notification_records$where",
            args
        ).firstOrNull()
        return row?.int("n") ?: 0
    }

    override fun get(recordId: Long): NotificationRecord? =
        session.query(
            "SELECT * FROM notification_records WHERE id = ?",
            listOf(recordId)
        ).firstOrNull()?.let { NotificationRecordSql.fromColumns(it::raw) }

    // -- 按 key 反查 / 取最新 + explain 追溯链 --
    override fun find(key: String, evalMs: Long): NotificationRecord? =
        session.query(
            "SELECT * FROM notification_records WHERE \"key\" = ? AND eval_ms = ? " +
                "ORDER BY id DESC LIMIT 1",
            listOf(key, evalMs)
        ).firstOrNull()?.let { NotificationRecordSql.fromColumns(it::raw) }

    /**
     * Ties on eval_ms go to the higher id, the same order used by markDismissed and by cleanup's
     * maxRows.
     */
    override fun latest(key: String): NotificationRecord? =
        session.query(
            "SELECT * FROM notification_records WHERE \"key\" = ? " +
                "ORDER BY eval_ms DESC, id DESC LIMIT 1",
            listOf(key)
        ).firstOrNull()?.let { NotificationRecordSql.fromColumns(it::raw) }

    /**
     * Returns null when no row has this id. Otherwise the trace comes from that row alone.
     */
    override fun explain(recordId: Long): ExplainTrace? = get(recordId)?.let(::traceOf)

    /**
     * When several rows share the key and evalMs, find picks the one with the highest id.
     */
    override fun explainByKey(key: String, evalMs: Long): ExplainTrace? =
        find(key, evalMs)?.let(::traceOf)

    override fun count24h(
        nowMs: Long,
        showOngoing: Boolean,
        showSnoozed: Boolean,
    ): Map<String, Int> {
        // 每个决策档先置 0；RestoreState.name 为枚举值，直接拼字面量无注入面。
        val m = QaDecision.entries.associate { it.wire to 0 }.toMutableMap()
        // 24 × 3,600,000 = 86,400,000 ms. The lower bound is inclusive (eval_ms >= since).
        val since = nowMs - 24L * 3_600_000
        // With both flags true the list is empty, the joined string is empty, and no state clause
        // is added.
        val stateClause = buildList {
            if (!showOngoing) add("is_ongoing = 0")
            if (!showSnoozed) add("restore_state <> '${RestoreState.SNOOZED.name}'")
        }.joinToString(" AND ")
        val sql = "SELECT qa_decision, COUNT(*) AS n FROM notification_records " +
            "WHERE eval_ms >= ?" +
            (if (stateClause.isEmpty()) "" else " AND $stateClause") +
            " GROUP BY qa_decision"
        session.query(sql, listOf(since)).forEach { row ->
            val key = row.string("qa_decision") ?: return@forEach
            m[key] = row.int("n") ?: 0
        }
        return m
    }

    /**
     * The comparison is strict, so a record whose eval_ms equals evalMs is kept.
     */
    override fun clearBefore(evalMs: Long): Int =
        session.execute(
            "DELETE FROM notification_records WHERE eval_ms < ?",
            listOf(evalMs)
        )

    /**
     * dismiss_time is always overwritten, but dismiss_reason is set only while it is still 0. For
     * example, a stored 0 becomes dismissReason and a stored 3 stays 3. If the key has no rows,
     * the subquery yields NULL, `id = NULL` matches nothing, and 0 rows change.
     */
    override fun markDismissed(key: String, dismissTimeMs: Long, dismissReason: Int): Int =
        session.execute(
            "UPDATE notification_records " +
                "SET dismiss_time = ?, dismiss_reason = " +
                "CASE WHEN dismiss_reason = 0 THEN ? ELSE dismiss_reason END " +
                "WHERE id = (SELECT id FROM notification_records " +
                "WHERE \"key\" = ? ORDER BY eval_ms DESC, id DESC LIMIT 1)",
            listOf(dismissTimeMs, dismissReason, key)
        )

    override fun cleanup(
        nowMs: Long,
        retentionDays: Int?,
        maxRows: Int?,
    ): Int {
        // Both passes can run. Retention runs first, so the maxRows pass ranks only the rows that
        // remain.
        var deleted = 0
        if (retentionDays != null) {
            // For example, 7 days gives nowMs − 604,800,000.
            val cutoff = nowMs - retentionDays.toLong() * 86_400_000L
            // Only notification_records deletions are added to the result. The action_queue rows
            // removed next are not counted.
            deleted += session.execute(
                "DELETE FROM notification_records WHERE eval_ms < ?",
                listOf(cutoff)
            )
            // 同时清理过期的非 PENDING 队列任务（PENDING 保留）
            session.execute(
                "DELETE FROM action_queue WHERE state <> 'PENDING' " +
                    "AND created_at < ?",
                listOf(cutoff)
            )
        }
        if (maxRows != null) {
            // Keeps the newest maxRows rows by eval_ms DESC, id DESC. With maxRows 0 the subquery
            // is empty, so every row is deleted.
            deleted += session.execute(
                "DELETE FROM notification_records WHERE id NOT IN " +
                    "(SELECT id FROM notification_records " +
                    "ORDER BY eval_ms DESC, id DESC LIMIT ?)",
                listOf(maxRows)
            )
        }
        return deleted
    }

    // -- 分组（应用 × 10 分钟桶） --

    /** 当天至少含 2 条记录的桶，各自聚成 [RecordGroup]。 */
    override fun queryGroups(
        dayStart: Long,
        dayEnd: Long,
        filter: HistoryFilter,
        showOngoing: Boolean,
        showSnoozed: Boolean,
    ): List<RecordGroup> {
        // The HAVING on MIN_COUNT is pushed into SQL, and no limit is applied, so every qualifying
        // bucket of the day is read. Each bucket then costs one more query.
        val buckets = bucketsOf(dayStart, dayEnd, filter, limit = null, offset = 0, minCount = Grouping.MIN_COUNT, showOngoing, showSnoozed)
        // The count is checked again on the rows actually read. The second query is separate from
        // the aggregate and is bounded by the bucket window rather than by dayEnd.
        return buckets.map { bucket -> groupOf(bucket, rowsInBucket(bucket, filter, showOngoing, showSnoozed)) }
            .filter { it.count >= Grouping.MIN_COUNT }
    }

    override fun queryTimeline(
        dayStart: Long,
        dayEnd: Long,
        filter: HistoryFilter,
        limit: Int,
        offset: Int,
        showOngoing: Boolean,
        showSnoozed: Boolean,
    ): List<TimelineItem> {
        if (limit <= 0) return emptyList()
        // Paging here counts buckets, not records. The limit is capped at 500, a negative offset
        // becomes 0, and minCount 1 makes every bucket a candidate entry.
        val buckets = bucketsOf(
            dayStart, dayEnd, filter,
            limit = limit.coerceIn(1, 500), offset = offset.coerceAtLeast(0), minCount = 1,
            showOngoing, showSnoozed,
        )
        // Empty buckets are dropped. A bucket with at least MIN_COUNT rows becomes a Group,
        // otherwise its first row, the newest by rowsInBucket's order, becomes a Single.
        return buckets.mapNotNull { bucket ->
            rowsInBucket(bucket, filter, showOngoing, showSnoozed).takeIf { it.isNotEmpty() }
                ?.let { rows ->
                    if (rows.size >= Grouping.MIN_COUNT) TimelineItem.Group(groupOf(bucket, rows))
                    else TimelineItem.Single(rows.first())
                }
        }
    }

    /**
     * Uses the same filters and flags as the group queries, so the children match what the group
     * counted. bucketStart should be a value produced by bucketsOf.
     */
    override fun queryGroupChildren(
        appPkg: String,
        appUser: Int,
        bucketStart: Long,
        filter: HistoryFilter,
        showOngoing: Boolean,
        showSnoozed: Boolean,
    ): List<NotificationRecord> =
        rowsInBucket(
            BucketKey(appPkg, appUser, bucketStart),
            filter, showOngoing, showSnoozed,
        )

    /** 当天（[dayStart,dayEnd)）按 (app_pkg, app_user, 10 分钟桶) 聚合的桶键；minCount/limit 下推 HAVING 与分页。
     *  桶起点 = dayStart + ((post_time-dayStart)/600000)*600000。 */
    private fun bucketsOf(
        dayStart: Long,
        dayEnd: Long,
        filter: HistoryFilter,
        limit: Int?,
        offset: Int,
        minCount: Int,
        showOngoing: Boolean,
        showSnoozed: Boolean,
    ): List<BucketKey> {
        // An empty or inverted day range returns no buckets without querying.
        if (dayEnd <= dayStart) return emptyList()
        val (where, args) = groupWhereOf(filter, showOngoing, showSnoozed)
        // dayStart is written into the SQL as decimal digits. Integer division floors the offset
        // to a 600,000 ms step: with dayStart 0 and post_time 1,234,567, the bucket starts at 2 ×
        // 600,000 = 1,200,000.
        val day0 = dayStart.toString()
        val sql = StringBuilder().apply {
            append(
                "SELECT app_pkg, app_user, ($day0 + ((post_time - $day0) / 600000) * 600000) AS bucket_start, " +
                    "COUNT(*) AS cnt, MAX(post_time) AS last_ts " +
                    "FROM notification_records WHERE post_time >= ? AND post_time < ?$where" +
                    " GROUP BY app_pkg, app_user, bucket_start" +
                    (if (minCount > 1) " HAVING cnt >= $minCount" else ""),
            )
            // Buckets with the latest activity come first. The remaining keys fix a total order,
            // so LIMIT/OFFSET pages do not overlap.
            append(
                " ORDER BY last_ts DESC, app_pkg ASC, app_user ASC, bucket_start ASC",
            )
            if (limit != null) append(" LIMIT ? OFFSET ?")
        }
        // Binds follow the placeholder order: day start, day end, filter arguments, then limit and
        // offset when paging.
        val binds = ArrayList<Any>(args.size + 4).apply {
            add(dayStart); add(dayEnd); addAll(args)
            if (limit != null) { add(limit); add(offset) }
        }
        // Null columns fall back to "", 0 and 0L.
        return session.query(sql.toString(), binds).map { row ->
            BucketKey(row.string("app_pkg") ?: "", row.int("app_user") ?: 0, row.long("bucket_start") ?: 0L)
        }
    }

    /** 桶内全部记录，按 post_time DESC, id DESC 排序。 */
    private fun rowsInBucket(
        bucket: BucketKey,
        filter: HistoryFilter,
        showOngoing: Boolean,
        showSnoozed: Boolean,
    ): List<NotificationRecord> {
        val (where, args) = groupWhereOf(filter, showOngoing, showSnoozed)
        return session.query(
            "SELECT * FROM notification_records WHERE app_pkg = ? AND app_user = ? " +
                "AND post_time >= ? AND post_time < ?$where " +
                "ORDER BY post_time DESC, id DESC",
            ArrayList<Any>(args.size + 4).apply {
                // The first four binds fill the bucket placeholders for the half-open window
                // [bucketStart, bucketStart + WINDOW_MS). The filter arguments come after them
                // because `where` is appended after those placeholders.
                add(bucket.appPkg); add(bucket.appUser); add(bucket.bucketStart); add(bucket.bucketStart + Grouping.WINDOW_MS)
                addAll(args)
            },
        ).map { NotificationRecordSql.fromColumns(it::raw) }
    }

    private fun groupOf(bucket: BucketKey, members: List<NotificationRecord>): RecordGroup {
        // The head is the first member, the newest by rowsInBucket's order, and becomes the
        // representative record.
        val head = members.first()
        val groupKey = Grouping.groupKey(bucket.appPkg, bucket.appUser, bucket.bucketStart)
        return RecordGroup(
            groupKey = groupKey,
            appPkg = bucket.appPkg,
            appUser = bucket.appUser,
            bucketStart = bucket.bucketStart,
            count = members.size,
            firstPostTime = members.minOf { it.postTime },
            lastPostTime = members.maxOf { it.postTime },
            representativeRecordId = head.id,
            actions = Grouping.actionsOf(members),
        )
    }

    /** 与 [whereOf] 同构的过滤子句，另加存储态子句；无 keyset cursor。结果恒以 " AND " 开头。 */
    private fun groupWhereOf(
        filter: HistoryFilter,
        showOngoing: Boolean,
        showSnoozed: Boolean,
    ): Pair<String, List<Any>> {
        val clauses = ArrayList<String>()
        val args = ArrayList<Any>()
        // 分组不暴露恢复出的副本。
        clauses += "restore_state <> '${RestoreState.RESTORED_COPY.name}'"
        if (!showOngoing) clauses += "is_ongoing = 0"
        if (!showSnoozed) clauses += "restore_state <> '${RestoreState.SNOOZED.name}'"
        // userId is applied only together with packageName.
        filter.packageName?.let {
            clauses += "app_pkg = ?"; args += it
            filter.userId?.let { u -> clauses += "app_user = ?"; args += u }
        }
        val accepted = decisionWires(filter.qaDecision)
        when {
            accepted.size == 1 -> {
                clauses += "qa_decision = ?"; args += accepted.single()
            }
            accepted.isNotEmpty() -> {
                clauses += "qa_decision IN (${accepted.joinToString { "?" }})"; args.addAll(accepted)
            }
        }
        filter.dismissReason?.let { clauses += "dismiss_reason = ?"; args += it }
        filter.ruleId?.let {
            // Brackets are stripped and the list is wrapped in commas, so "[3,12]" becomes
            // ",3,12,". That matches rule 12 through "%,12,%" but not rule 1.
            clauses += "(',' || REPLACE(REPLACE(filter_rule_ids, '[', ''), ']', '') || ',') LIKE ?"
            args += "%,$it,%"
        }
        // Both time bounds are inclusive.
        filter.fromPostTimeMs?.let { clauses += "post_time >= ?"; args += it }
        filter.toPostTimeMs?.let { clauses += "post_time <= ?"; args += it }
        filter.restoreState?.let { clauses += "restore_state = ?"; args += it }
        return " AND " + clauses.joinToString(" AND ") to args
    }

    private data class BucketKey(
        val appPkg: String,
        val appUser: Int,
        val bucketStart: Long,
    )

    // -- 追溯链：从记录行自身解出 --
    private fun traceOf(r: NotificationRecord): ExplainTrace {
        /**
         * The extra value is a String or absent.
         */
        val traces = r.extra[EXTRA_MATCHES]?.let(::decodeMatches) ?: emptyList()
        /**
         * With no executed action, outcome and appliedAtMs are null and latency is 0.
         */
        val firstAction = r.executed.firstOrNull()
        val appliedAtMs = firstAction?.appliedAtMs
        /**
         * Latency is appliedAtMs − evalMs clamped at 0. For example, eval 1000 and applied 1250
         * give 250, while applied 900 gives 0. A missing reason becomes "".
         */
        return ExplainTrace(
            record = r,
            matches = traces,
            executed = r.executed,
            suppressed = r.suppressed,
            // outcome 取自首个已执行动作
            outcome = firstAction?.outcome?.name,
            appliedAtMs = appliedAtMs,
            qaDecision = r.qaDecision.wire,
            reason = r.extra[EXTRA_REASON].orEmpty(),
            timeBase = r.timeBase.wire,
            postTime = r.postTime,
            evalMs = r.evalMs,
            latencyMs = appliedAtMs?.let { (it - r.evalMs).coerceAtLeast(0L) } ?: 0L,
        )
    }

    /**
     * Any parse failure yields an empty list. Array entries that are not objects are skipped.
     */
    private fun decodeMatches(json: String): List<MatchTrace> = runCatching {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A missing conditions object or key counts as true, a missing rule_id becomes 0, and
            // missing actions become an empty list.
            val c = o.optJSONObject("conditions")
            MatchTrace(
                ruleId = o.optInt("rule_id", 0),
                actions = o.optJSONArray("actions")?.let { a ->
                    (0 until a.length()).map { a.optInt(it) }
                }.orEmpty(),
                conditions = MatchConditions(
                    app = c?.optBoolean("app", true) ?: true,
                    text = c?.optBoolean("text", true) ?: true,
                    time = c?.optBoolean("time", true) ?: true,
                    week = c?.optBoolean("week", true) ?: true,
                    charge = c?.optBoolean("charge", true) ?: true,
                    screen = c?.optBoolean("screen", true) ?: true,
                ),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Splits a comma list, trims it and removes duplicates, so " a, b,,a" gives [a, b]. Null or
     * blank input gives an empty list and no decision clause.
     */
    private fun decisionWires(qaDecision: String?): List<String> =
        qaDecision.orEmpty()
            .split(',')
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()

    /** 按过滤条件与 keyset 游标拼 WHERE 子句与绑定参数；无条件时为空串。 */
    private fun whereOf(filter: HistoryFilter, after: HistoryCursor?): Pair<String, List<Any>> {
        val clauses = ArrayList<String>()
        val args = ArrayList<Any>()
        // As in groupWhereOf, userId narrows the match only when packageName is set.
        filter.packageName?.let {
            clauses += "app_pkg = ?"; args += it
            filter.userId?.let { u -> clauses += "app_user = ?"; args += u }
        }
        val decisions = decisionWires(filter.qaDecision)
        when {
            decisions.size == 1 -> {
                clauses += "qa_decision = ?"; args += decisions.single()
            }
            decisions.isNotEmpty() -> {
                clauses += "qa_decision IN (${decisions.joinToString { "?" }})"; args.addAll(decisions)
            }
        }
        filter.dismissReason?.let { clauses += "dismiss_reason = ?"; args += it }
        filter.ruleId?.let {
            clauses += "(',' || REPLACE(REPLACE(filter_rule_ids, '[', ''), ']', '') || ',') LIKE ?"
            args += "%,$it,%"
        }
        filter.fromPostTimeMs?.let { clauses += "post_time >= ?"; args += it }
        filter.toPostTimeMs?.let { clauses += "post_time <= ?"; args += it }
        filter.restoreState?.let { clauses += "restore_state = ?"; args += it }
        after?.let {
            // (post_time, id) < cursor，匹配 ORDER BY post_time DESC, id DESC。
            clauses += "(post_time < ? OR (post_time = ? AND id < ?))"
            // postTimeMs is bound twice because the cursor clause has two post_time placeholders
            // before the id.
            args += it.postTimeMs
            args += it.postTimeMs
            args += it.id
        }
        // With no clauses the result is "" and the caller's SQL stays unfiltered. Otherwise it
        // starts with " WHERE ".
        val sql = if (clauses.isEmpty()) "" else " WHERE " + clauses.joinToString(" AND ")
        return sql to args
    }

    /**
     * EXTRA_MATCHES and EXTRA_REASON are the keys in NotificationRecord.extra that traceOf reads.
     */
    companion object {
        const val EXTRA_MATCHES = "matches"
        const val EXTRA_REASON = "reason"
        const val EXTRA_TIME_BASE = "time_base"
    }
}
