package com.allelor.capture.exec

/** Which timestamp a time-trigger is evaluated against. */
object TimeBasis {
    /** Capture receipt time. */
    const val RECEIPT = "receipt"

    /** The source's own posted timestamp. */
    const val POST_TIME = "postTime"

    /** Per-event basis selection: a present (positive) posted timestamp → POST_TIME; missing → RECEIPT. */
    fun of(postTimeMs: Long): String = if (postTimeMs > 0L) POST_TIME else RECEIPT
}
