package com.allelor.capture

/**
 * Snapshot of capture health for diagnostics. Pure data; safe to read on any
 * thread.
 *
 * @property access permission state.
 * @property connection live session state.
 * @property lastEventAtMs time of the most recent captured event, or null if
 *   none yet.
 * @property bufferedEvents events currently buffered.
 * @property droppedEvents events dropped from the buffer.
 * @property suppressedEvents events the capture layer filtered out.
 * @property suppressedExcluded suppressed events whose package was excluded.
 * @property suppressedGroupSummary suppressed events that were group summaries.
 * @property gaps sequence gaps detected.
 * @property lastSeq sequence number of the most recent event.
 * @property detail optional human-readable note (e.g. last bind error).
 * @property lastConnectedAtMs time of the last connect, or null.
 * @property lastDisconnectedAtMs time of the last disconnect, or null.
 */
data class CaptureStatus(
    val access: AccessState = AccessState.UNKNOWN,
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
    val lastEventAtMs: Long? = null,
    val bufferedEvents: Int = 0,
    val droppedEvents: Long = 0,
    val suppressedEvents: Long = 0,
    val suppressedExcluded: Long = 0,
    val suppressedGroupSummary: Long = 0,
    val gaps: Long = 0,
    val lastSeq: Long = 0,
    val detail: String? = null,
    val lastConnectedAtMs: Long? = null,
    val lastDisconnectedAtMs: Long? = null,
) {
    /** Whether the service is actively capturing right now. */
    val isCapturing: Boolean
        get() = access == AccessState.GRANTED && connection == ConnectionState.CONNECTED

    /**
     * Builds a one-line diagnostic such as "access=GRANTED connection=CONNECTED capturing=true
     * lastSeq=12 buffered=0 ...". The connect and disconnect timestamps are never included.
     */
    fun describe(): String = buildString {
        append("access=").append(access)
        append(" connection=").append(connection)
        append(" capturing=").append(isCapturing)
        append(" lastSeq=").append(lastSeq)
        append(" buffered=").append(bufferedEvents)
        append(" dropped=").append(droppedEvents)
        append(" suppressed=").append(suppressedEvents)
        append(" excluded=").append(suppressedExcluded)
        append(" groupSummary=").append(suppressedGroupSummary)
        append(" gaps=").append(gaps)
        // Null optional fields are left out entirely rather than printed as "null".
        lastEventAtMs?.let { append(" lastEventAt=").append(it) }
        detail?.let { append(" detail=").append(it) }
    }
}
