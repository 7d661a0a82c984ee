/*
 * Records an export's row count, byte size, truncation and redaction, and rejects inconsistent
 * combinations at construction.
 */
package com.allelor.engine.samples

data class ExportSummary(
    val count: Int,
    val bytes: Long,
    val truncated: Boolean,
    val stopReason: StopReason?,
    val redaction: Redaction,
    val labelsIncluded: Boolean = false,
) {
    init {
        require(count >= 0) { "count must be >= 0" }
        require(bytes >= 0L) { "bytes must be >= 0" }
        require(!(truncated && stopReason == null)) { "truncated=true 时必须有 stop_reason" }
        // A truncated summary needs a positive count or positive bytes, so both being zero throws.
        require(!(truncated && count <= 0 && bytes <= 0L)) { "truncated=true 却一行未写" }
    }
}
