/*
 * Builds one parameterized SELECT over notification_records from a page request, adding a clause
 * only for each filter that is set, then maps the rows back to records. Placeholders and the args
 * list grow together, so their order always matches.
 */
package com.allelor.capture.store

import com.allelor.engine.QaDecision
import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.samples.SamplePageRequest
import com.allelor.engine.samples.SamplePageSource
import com.allelor.engine.store.NotificationRecordSql

/**
 * [SamplePageSource] backed by a shared [SqlSession]. Filters on qa_decision,
 * app_pkg and a post_time window, and pages by keyset on (post_time, id).
 */
class SqlSessionSamplePageSource(private val session: SqlSession) : SamplePageSource {

    override fun page(request: SamplePageRequest): List<NotificationRecord> {
        // A non-positive limit returns an empty page without touching the session.
        if (request.limit <= 0) return emptyList()
        val clauses = mutableListOf<String>()
        val args = mutableListOf<Any?>()

        // A present but empty decision list can match nothing, so the page is empty and no query
        // runs.
        request.filter.qaDecisions?.let { list ->
            if (list.isEmpty()) return emptyList() else {
                // One placeholder per decision; for example two decisions give "qa_decision IN (?,
                // ?)".
                clauses += "qa_decision IN (${list.joinToString(", ") { "?" }})"
                list.forEach { args += it.wire }
            }
        }
        request.filter.packageName?.let {
            clauses += "app_pkg = ?"
            args += it
        }
        request.fromPostTimeMs?.let {
            clauses += "post_time >= ?"
            args += it
        }
        request.toPostTimeMs?.let {
            clauses += "post_time <= ?"
            args += it
        }
        // Keyset resume predicate: (post_time > cursor) OR (post_time = cursor
        // AND id > cursorId).
        val afterTime = request.afterPostTimeMs
        val afterId = request.afterId
        // The cursor applies only when both parts are set; afterTime is bound twice because it
        // fills two placeholders.
        if (afterTime != null && afterId != null) {
            clauses += "(post_time > ? OR (post_time = ? AND id > ?))"
            args += afterTime
            args += afterTime
            args += afterId
        }

        val where = if (clauses.isEmpty()) "" else " WHERE " + clauses.joinToString(" AND ")
        val sql = "SELECT * FROM notification_records$where ORDER BY post_time ASC, id ASC LIMIT ?"
        // The limit is appended last because LIMIT ? is the final placeholder.
        args += request.limit
        val rows = session.query(sql, args)
        return rows.map { NotificationRecordSql.fromColumns { c -> it.raw(c) } }
    }
}
