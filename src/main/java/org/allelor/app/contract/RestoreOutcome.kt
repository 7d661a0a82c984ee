package org.allelor.app.contract

/**
 * What the restore attempt did.
 */
enum class RestoreOutcome {
    /**
     * Unlike RestoreState, this covers failed attempts: expired, missing, repost failed.
     */
    RESTORED,
    RESTORED_COPY,
    ALREADY_RESTORED,
    EXPIRED,
    NOT_FOUND,
    REPOST_FAILED,
}
