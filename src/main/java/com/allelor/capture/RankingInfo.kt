package com.allelor.capture

/**
 * Snapshot of the system ranking values for a captured notification.
 */
data class RankingInfo(
    val rank: Int = 0,
    val importance: Int = 0,
    val importanceExplanation: String? = null,
    val lastAudiblyAlertedMillis: Long = 0L,
    val userSentiment: Int = 0,
)
