package com.allelor.capture.exec

/**
 * The ordered registry of snoozed notifications, keyed by notification key. Restored entries keep
 * their place but are no longer listed as snoozed. Kept in memory. Pure JVM.
 */
class RestoreRegistry {

    data class Entry(
        val key: String,
        val ruleId: Long?,
        val snoozedAtMs: Long,
        val state: String,
        val restoredAtMs: Long? = null,
    )

    private val lock = Any()
    private val entries = LinkedHashMap<String, Entry>()

    /** Register a snoozed notification (the snooze action), returning the new entry. */
    fun markSnoozed(key: String, ruleId: Long?, nowMs: Long): Entry {
        val e = Entry(key, ruleId, nowMs, SNOOZED)
        /**
         * Overwrites any earlier entry for the key, even a restored one, back to SNOOZED; the key
         * keeps its first position in the order.
         */
        synchronized(lock) { entries[key] = e }
        return e
    }

    /** Mark a snoozed entry restored. Returns true iff a transition occurred. */
    fun restore(key: String, nowMs: Long): Boolean = synchronized(lock) {
        val e = entries[key] ?: return false
        // A second restore changes nothing, so restoredAtMs keeps the first restore time.
        if (e.state == RESTORED) return false
        entries[key] = e.copy(state = RESTORED, restoredAtMs = nowMs)
        true
    }

    fun stateOf(key: String): String? = synchronized(lock) { entries[key]?.state }
    fun entry(key: String): Entry? = synchronized(lock) { entries[key] }
    /**
     * Both return new lists, so later changes do not show in them.
     */
    fun snoozed(): List<Entry> = synchronized(lock) { entries.values.filter { it.state == SNOOZED } }
    fun all(): List<Entry> = synchronized(lock) { entries.values.toList() }

    companion object {
        const val SNOOZED = "SNOOZED"
        const val RESTORED = "RESTORED"
    }
}
