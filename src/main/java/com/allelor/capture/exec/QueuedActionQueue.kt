package com.allelor.capture.exec

/**
 * States and limits of the queued-action queue.
 */
object QueuedActionQueue {
    /**
     * A new QueuedActionEntry starts PENDING; its state holds one of these.
     */
    const val STATE_PENDING = "PENDING"
    const val STATE_DONE = "DONE"
    const val STATE_EXPIRED = "EXPIRED"
    const val STATE_FAILED = "FAILED"

    /** A queued action past this age is overdue. */
    const val OVERDUE_LIMIT_MS = 1000L * 60 * 60
}
