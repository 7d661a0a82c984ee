/*
 * Keeps delayed actions as rows of the action_queue table through a SqlSession and maps rows back
 * to QueuedAction. enqueue inserts a PENDING row with zero attempts. due returns PENDING rows
 * whose time has come, earliest first. markState moves a row on and counts an attempt. Rows
 * enqueued with record id 0 can later be linked to a record by notification key.
 */
package com.allelor.capture.store

import com.allelor.engine.store.QueuedAction

/** [ActionQueueStore] 的 SQL 实现：持久延时动作队列（action_queue 表）。 */
class SqlActionQueueStore(
    private val session: SqlSession,
) : ActionQueueStore {
    override fun enqueue(
        recordId: Long,
        notificationKey: String,
        actionType: Int,
        actionJson: String,
        executeAtMs: Long,
        createdAtMs: Long,
    ): Long = session.insert(
        "INSERT INTO action_queue(record_id, notification_key, action_type, action_json, " +
            "execute_at, state, attempts, created_at) VALUES(?, ?, ?, ?, ?, 'PENDING', 0, ?)",
        listOf(recordId, notificationKey, actionType, actionJson, executeAtMs, createdAtMs),
    )

    /**
     * The limit is clamped to 1..1000, so a limit of 0 still returns up to one row. Ties on
     * execute_at are ordered by id.
     */
    override fun due(nowMs: Long, limit: Int): List<QueuedAction> = queryRows(
        "SELECT * FROM action_queue WHERE state = 'PENDING' AND execute_at <= ? " +
            "ORDER BY execute_at ASC, id ASC LIMIT ?",
        listOf(nowMs, limit.coerceIn(1, 1000)),
    )

    /**
     * attempts grows on every call, whatever the new state. The method returns 0 when the id is
     * unknown.
     */
    override fun markState(id: Long, state: String): Int = session.execute(
        "UPDATE action_queue SET state = ?, attempts = attempts + 1 WHERE id = ?",
        listOf(state, id),
    )

    override fun get(id: Long): QueuedAction? = queryRows(
        "SELECT * FROM action_queue WHERE id = ?",
        listOf(id),
    ).firstOrNull()

    /**
     * Rows come newest id first, with the same clamp on the limit.
     */
    override fun list(state: String?, limit: Int): List<QueuedAction> {
        val take = limit.coerceIn(1, 1000)
        return if (state == null) {
            queryRows(
                "SELECT * FROM action_queue ORDER BY id DESC LIMIT ?",
                listOf(take),
            )
        } else {
            queryRows(
                "SELECT * FROM action_queue WHERE state = ? ORDER BY id DESC LIMIT ?",
                listOf(state, take),
            )
        }
    }

    /**
     * Only rows whose record_id is still 0 change, so a row that is already bound keeps its
     * record.
     */
    override fun bindRecord(notificationKey: String, recordId: Long): Int = session.execute(
        "UPDATE action_queue SET record_id = ? WHERE record_id = 0 AND notification_key = ?",
        listOf(recordId, notificationKey),
    )

    /**
     * PENDING rows are never removed here, however old they are.
     */
    override fun cleanupFinished(olderThanMs: Long): Int = session.execute(
        "DELETE FROM action_queue WHERE state <> 'PENDING' AND created_at < ?",
        listOf(olderThanMs),
    )

    override fun clearAll(): Int = session.execute("DELETE FROM action_queue")

    /**
     * Null columns become 0 or an empty string, so a missing value looks the same as a stored
     * zero.
     */
    private fun queryRows(sql: String, args: List<Any?>): List<QueuedAction> =
        session.query(sql, args).map { row ->
            QueuedAction(
                id = row.long("id") ?: 0L,
                recordId = row.long("record_id") ?: 0L,
                notificationKey = row.string("notification_key").orEmpty(),
                actionType = row.int("action_type") ?: 0,
                actionJson = row.string("action_json").orEmpty(),
                executeAtMs = row.long("execute_at") ?: 0L,
                state = row.string("state").orEmpty(),
                attempts = row.int("attempts") ?: 0,
                createdAtMs = row.long("created_at") ?: 0L,
            )
        }
}
