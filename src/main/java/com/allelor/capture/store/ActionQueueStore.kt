/*
 * Declares the durable queue for serialized actions, each tied to a notification key, an action
 * type code, a JSON payload and an execution time. Callers fetch due entries, change their state,
 * attach them to a record id and purge finished ones.
 */
package com.allelor.capture.store

import com.allelor.engine.store.QueuedAction

/** Durable queue of scheduled, serialized actions. */
interface ActionQueueStore {
  fun enqueue(
    recordId: Long,
    notificationKey: String,
    actionType: Int,
    actionJson: String,
    executeAtMs: Long,
    createdAtMs: Long = System.currentTimeMillis(),
  ): Long
  /**
   * Both nowMs and the row limits default at call time, to the wall clock and 100 rows.
   */
  fun due(nowMs: Long = System.currentTimeMillis(), limit: Int = 100): List<QueuedAction>
  fun list(state: String? = null, limit: Int = 100): List<QueuedAction>
  fun get(id: Long): QueuedAction?
  fun bindRecord(notificationKey: String, recordId: Long): Int
  fun markState(id: Long, state: String): Int
  fun cleanupFinished(olderThanMs: Long): Int
  fun clearAll(): Int
}
