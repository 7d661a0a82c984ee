package com.allelor.engine.store

/** action_queue 行。 */
data class QueuedAction(
    val id: Long,
    val recordId: Long,
    val notificationKey: String,
    val actionType: Int,
    val actionJson: String,
    val executeAtMs: Long,
    val state: String,
    val attempts: Int,
    val createdAtMs: Long = 0L,
)
