package org.allelor.app.contract

/**
 * Restore status of a snoozed notification.
 */
enum class RestoreState {
    /**
     * NONE and SNOOZED exist only here; RestoreOutcome has no counterparts.
     */
    NONE,
    SNOOZED,
    RESTORED,
    RESTORED_COPY,
    UNAVAILABLE,
}
