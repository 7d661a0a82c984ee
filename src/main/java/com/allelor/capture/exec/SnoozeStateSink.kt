package com.allelor.capture.exec

/**
 * The snooze/restore state effects, behind a seam so the storage lives with the wiring layer.
 */
interface SnoozeStateSink {
    /** Stores the snoozed entry; returns the entry id. */
    fun markSnoozed(key: String, nowMs: Long): Int

    /** Updates the entry to restored; returns the entry id. */
    fun markRestored(key: String, nowMs: Long): Int = 0

    /** Whether the key is currently snoozed. */
    fun isSnoozed(key: String): Boolean = true
}
