/*
 * Keeps queued actions in an action_queue SQL table. Rows start as PENDING with zero attempts. due
 * reads the pending rows whose time has come, markState moves a row on, and cleanupFinished
 * deletes old rows that are no longer pending.
 */
package com.allelor.engine.store

class JdbcActionQueueRepository(private val db: JdbcDatabase) : ActionQueueRepository {
    override fun enqueue(recordId: Long, notificationKey: String, actionType: Int, actionJson: String, executeAtMs: Long, createdAtMs: Long): Long {
        db.update(
            "INSERT INTO action_queue(record_id, notification_key, action_type, action_json, execute_at, state, attempts, created_at) VALUES(?, ?, ?, ?, ?, 'PENDING', 0, ?)",
            recordId,
            notificationKey,
            actionType,
            actionJson,
            executeAtMs,
            createdAtMs,
        )
        // SQLite's last_insert_rowid() is per connection, so it returns the new id only when both
        // calls share one connection.
        return db.query("SELECT last_insert_rowid()") { it.getLong(1) }.first()
    }

    /**
     * Rows are ready when they are PENDING and execute_at is at or before nowMs, and the oldest
     * come first: at 1000, rows due at 900 and 1000 are returned and a row due at 1100 waits.
     */
    override fun due(nowMs: Long, limit: Int): List<QueuedAction> =
        db.query("SELECT * FROM action_queue WHERE state = 'PENDING' AND execute_at <= ? ORDER BY execute_at ASC LIMIT ?", nowMs, limit) {
            QueuedAction(
                it.getLong("id"),
                it.getLong("record_id"),
                it.getString("notification_key"),
                it.getInt("action_type"),
                it.getString("action_json"),
                it.getLong("execute_at"),
                it.getString("state"),
                it.getInt("attempts"),
                it.getLong("created_at"),
            )
        }

    override fun markState(id: Long, state: String) {
        // Every state change counts as an attempt, whatever the new state is.
        db.update("UPDATE action_queue SET state = ?, attempts = attempts + 1 WHERE id = ?", state, id)
    }

    /**
     * Age is judged by created_at, not execute_at, and PENDING rows are never deleted.
     */
    override fun cleanupFinished(olderThanMs: Long): Int =
        db.update("DELETE FROM action_queue WHERE state <> 'PENDING' AND created_at < ?", olderThanMs)
}
