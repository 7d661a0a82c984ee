package com.allelor.capture.store

/**
 * wire holds each order's string form; NEWEST_FIRST is the only constant.
 */
enum class HistoryOrder(val wire: String) {
    /** Default order (newest first). */
    NEWEST_FIRST("post_time_desc"),
}
