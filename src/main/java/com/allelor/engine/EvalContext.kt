/*
 * Carries the time, zone and device state that a rule evaluation is judged against. Judgment time
 * falls back from the event's own post time to the receipt time. The judgment zone falls back from
 * the event's offset to the device zone. The factory methods and withEvent fill these fields from
 * a NotifyEvent and map non-positive post times to null.
 */
package com.allelor.engine

import java.time.ZoneId
import java.time.ZoneOffset

data class EvalContext(
    val receiptMs: Long = System.currentTimeMillis(),
    val eventTimeMs: Long? = null,
    val eventZoneOffsetMinutes: Int? = null,
    val deviceZoneId: ZoneId = ZoneId.systemDefault(),
    val screenOn: Boolean = true,
    val charging: Boolean = false,
    val pluggedTypeMask: Int = 0
) {
    val timeBase: TimeBase
        get() = if (eventTimeMs != null && eventTimeMs > 0) TimeBase.POST_TIME else TimeBase.RECEIPT

    /**
     * eventTimeMs!! cannot fail here, because POST_TIME is chosen only when the value is non-null
     * and positive.
     */
    val judgmentMs: Long
        get() = if (timeBase == TimeBase.POST_TIME) eventTimeMs!! else receiptMs

    /**
     * An offset of 330 minutes becomes ZoneOffset +05:30; with no offset, the device zone is used.
     */
    val judgmentZoneId: ZoneId
        get() = eventZoneOffsetMinutes?.let { ZoneOffset.ofTotalSeconds(it * 60) } ?: deviceZoneId

    fun withEvent(event: NotifyEvent, receiptMs: Long = this.receiptMs): EvalContext = copy(
        receiptMs = receiptMs,
        eventTimeMs = if (event.postTimeMs > 0) event.postTimeMs else null,
        eventZoneOffsetMinutes = event.postTimeZoneOffsetMinutes
    )

    companion object {
        // Sets event time equal to now, so judgment uses nowMs at POST_TIME whenever nowMs is
        // positive.
        fun at(nowMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): EvalContext = EvalContext(
            receiptMs = nowMs,
            eventTimeMs = nowMs,
            deviceZoneId = zoneId
        )

        fun forEvent(
            eventTimeMs: Long,
            eventZoneOffsetMinutes: Int? = null,
            receiptMs: Long = System.currentTimeMillis(),
            deviceZoneId: ZoneId = ZoneId.systemDefault(),
            screenOn: Boolean = true,
            charging: Boolean = false,
            pluggedTypeMask: Int = 0
        ): EvalContext = EvalContext(
            receiptMs = receiptMs,
            eventTimeMs = eventTimeMs.takeIf { it > 0 },
            eventZoneOffsetMinutes = eventZoneOffsetMinutes,
            deviceZoneId = deviceZoneId,
            screenOn = screenOn,
            charging = charging,
            pluggedTypeMask = pluggedTypeMask
        )

        // Delegates to the time-based overload, so a zero post time yields RECEIPT timing.
        fun forEvent(
            event: NotifyEvent,
            deviceZoneId: ZoneId = ZoneId.systemDefault(),
            receiptMs: Long = System.currentTimeMillis(),
            screenOn: Boolean = true,
            charging: Boolean = false,
            pluggedTypeMask: Int = 0
        ): EvalContext = forEvent(
            eventTimeMs = event.postTimeMs,
            eventZoneOffsetMinutes = event.postTimeZoneOffsetMinutes,
            receiptMs = receiptMs,
            deviceZoneId = deviceZoneId,
            screenOn = screenOn,
            charging = charging,
            pluggedTypeMask = pluggedTypeMask
        )
    }
}
