package org.allelor.app.contract

/**
 * start and end have no defaults, and their format is not enforced here.
 */
data class TimeWindow(
    val days: List<Int> = emptyList(),
    val start: String,
    val end: String,
    /** "device" 或 IANA 时区，如 "Asia/Shanghai" */
    val tz: String = "device",
)
