/*
 * Contract for a time-ordered action queue: enqueue returns the new entry's id, due fetches ready
 * entries, markState updates them, and cleanupFinished prunes old ones.
 */
package com.allelor.engine.store

interface ActionQueueRepository {
    fun enqueue(
        recordId: Long,
        notificationKey: String,
        actionType: Int,
        actionJson: String,
        executeAtMs: Long,
        createdAtMs: Long = System.currentTimeMillis(),
    ): Long
    fun due(nowMs: Long = System.currentTimeMillis(), limit: Int = 100): List<QueuedAction>
    fun markState(id: Long, state: String)
    fun cleanupFinished(olderThanMs: Long): Int
}
