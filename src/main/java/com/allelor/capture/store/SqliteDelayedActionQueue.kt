package com.allelor.capture.store

import com.allelor.capture.exec.DelayedActionQueue
import com.allelor.capture.exec.QueuedActionEntry
import com.allelor.engine.store.QueuedAction
import org.json.JSONObject

/**
 * [DelayedActionQueue] backed by an [ActionQueueStore]. Each entry is stored
 * with a JSON `action_json` holding the rule id, the recorded delay and an
 * always-`"rule"` source marker; the rule id is read back on `due` / `get` /
 * `snapshot` / `pending`.
 */
class SqliteDelayedActionQueue(
    private val store: ActionQueueStore,
) : DelayedActionQueue {
    private val lock = Any()

    override fun enqueue(entry: QueuedActionEntry): Long =
        synchronized(lock) {
            // The record id column starts at 0 (bindRecord fills it); the rule id travels in
            // action_json and is read back by toEntry.
            store.enqueue(
                recordId = 0,
                notificationKey = entry.notificationKey,
                actionType = entry.actionType,
                actionJson = actionJsonOf(entry),
                executeAtMs = entry.executeAtMs,
                createdAtMs = entry.createdAtMs,
            )
        }

    override fun markState(id: Long, state: String) {
        synchronized(lock) { store.markState(id, state) }
    }

    override fun markExecuted(id: Long, state: String, outcome: String, appliedAtMs: Long) {
        synchronized(lock) { store.markState(id, state) }
    }

    override fun due(nowMs: Long, limit: Int): List<QueuedActionEntry> =
        store.due(nowMs, limit).map(::toEntry)

    override fun get(id: Long): QueuedActionEntry? =
        store.get(id)?.let(::toEntry)

    /**
     * Holds at most 500 entries, across all states.
     */
    override fun snapshot(): List<QueuedActionEntry> =
        store.list(null, 500).map(::toEntry)

    /**
     * The cap applies in the store's order; sorting by due time happens after it, in memory.
     */
    override fun pending(): List<QueuedActionEntry> =
        store.list("PENDING", PENDING_LIMIT)
            .map(::toEntry)
            .sortedBy(QueuedActionEntry::executeAtMs)

    override fun clear() {
        synchronized(lock) { store.clearAll() }
    }

    private fun actionJsonOf(entry: QueuedActionEntry): String =
        JSONObject().apply {
            // A missing rule id is written as JSON null so toEntry reads it back as null.
            put("rule_id", entry.ruleId ?: JSONObject.NULL)
            // Clamped at zero: executeAt 1_000 with createdAt 4_000 records 0, not -3_000.
            put("action_delay_ms", (entry.executeAtMs - entry.createdAtMs).coerceAtLeast(0L))
            put("source", "rule")
        }.toString()

    private fun toEntry(action: QueuedAction): QueuedActionEntry {
        // Unparseable JSON gives a null payload and so a null rule id instead of throwing.
        val payload = runCatching { JSONObject(action.actionJson) }.getOrNull()
        // JSON null, an absent key (optLong gives 0) or any value not above 0 all become null.
        val ruleId = payload?.takeIf { !it.isNull("rule_id") }?.optLong("rule_id", 0L)?.takeIf { it > 0 }
        return QueuedActionEntry(
            id = action.id,
            ruleId = ruleId,
            notificationKey = action.notificationKey,
            actionType = action.actionType,
            executeAtMs = action.executeAtMs,
            createdAtMs = action.createdAtMs,
            state = action.state,
            attempts = action.attempts,
        )
    }

    companion object {
        private const val PENDING_LIMIT = 1_000

        val STATES: Set<String> = setOf("PENDING", "DONE", "FAILED", "EXPIRED")
    }
}
