package com.allelor.capture.store

/** Cursor for keyset pagination over `(postTimeMs, id)`. */
data class HistoryCursor(
    val postTimeMs: Long,
    val id: Long,
    val order: HistoryOrder = HistoryOrder.NEWEST_FIRST,
)
