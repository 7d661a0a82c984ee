/*
 * Keeps delayed actions only in an insertion-ordered map under one lock. It uses the same id
 * assignment, attempt counting and due selection as the journal-backed queue, but nothing outlives
 * the object.
 */
package com.allelor.capture.exec

class InMemoryDelayedActionQueue : DelayedActionQueue {
    private val lock = Any()
    private val entries = LinkedHashMap<Long, QueuedActionEntry>()
    private var nextId: Long = 1L

    override fun enqueue(entry: QueuedActionEntry): Long = synchronized(lock) {
        val id = if (entry.id > 0L) entry.id else nextId
        nextId = maxOf(nextId, id + 1L)
        // Unlike the file queue, this keeps the incoming attempts count rather than resetting it
        // to 0.
        entries[id] = entry.copy(id = id)
        id
    }

    override fun markState(id: Long, state: String) = synchronized(lock) {
        entries[id]?.let { entries[id] = it.copy(state = state, attempts = it.attempts + 1) }
        Unit
    }

    override fun markExecuted(id: Long, state: String, outcome: String, appliedAtMs: Long) = synchronized(lock) {
        entries[id]?.let {
            entries[id] = it.copy(state = state, attempts = it.attempts + 1, outcome = outcome, appliedAtMs = appliedAtMs)
        }
        Unit
    }

    override fun due(nowMs: Long, limit: Int): List<QueuedActionEntry> = synchronized(lock) {
        entries.values
            .filter { it.state == "PENDING" && it.executeAtMs <= nowMs }
            .sortedBy { it.executeAtMs }
            .take(limit)
    }

    override fun get(id: Long): QueuedActionEntry? = synchronized(lock) { entries[id] }
    override fun snapshot(): List<QueuedActionEntry> = synchronized(lock) { entries.values.toList() }
    /**
     * nextId is not reset, so ids keep increasing after a clear.
     */
    override fun clear() = synchronized(lock) { entries.clear() }
}
