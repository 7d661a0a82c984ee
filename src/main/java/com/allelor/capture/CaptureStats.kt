package com.allelor.capture

/**
 * Running capture counters.
 */
data class CaptureStats(
    val deliveredEvents: Long = 0,
    val suppressedEvents: Long = 0,
    val droppedEvents: Long = 0,
    val sinkErrors: Long = 0,
    /** Events dropped because their app is excluded. */
    val suppressedExcluded: Long = 0,
    /** Group-summary containers dropped. */
    val suppressedGroupSummary: Long = 0,
)
