package com.allelor.capture.exec

/**
 * An entry for a ruled action queued for later execution. Plain data, no Android types.
 * State is one of the [QueuedActionQueue] state constants.
 */
data class QueuedActionEntry(
    val id: Long,
    val notificationKey: String,
    val actionType: Int,
    val ruleId: Long?,
    val executeAtMs: Long,
    val createdAtMs: Long,
    // Default PENDING equals QueuedActionQueue.STATE_PENDING.
    val state: String = QueuedActionQueue.STATE_PENDING,
    val attempts: Int = 0,
    val outcome: String? = null,
    val appliedAtMs: Long? = null,
)
