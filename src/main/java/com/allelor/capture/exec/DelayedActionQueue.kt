/*
 * Defines storage for delayed actions. pending is derived from snapshot: it keeps entries whose
 * state is PENDING and sorts them by executeAtMs. clear does nothing unless an implementation
 * overrides it.
 */
package com.allelor.capture.exec

import org.json.JSONException

interface DelayedActionQueue {
    @Throws(JSONException::class)
    fun enqueue(entry: QueuedActionEntry): Long
    fun due(nowMs: Long, limit: Int = 100): List<QueuedActionEntry>
    fun snapshot(): List<QueuedActionEntry>
    fun pending(): List<QueuedActionEntry> = snapshot().filter { it.state == "PENDING" }.sortedBy { it.executeAtMs }
    fun markState(id: Long, state: String)
    fun markExecuted(id: Long, state: String, outcome: String, appliedAtMs: Long)
    fun get(id: Long): QueuedActionEntry?
    fun clear() {}
}
