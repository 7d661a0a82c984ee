package com.allelor.engine.record

/**
 * 系统 Ranking 快照：记录通知当时的系统排序与重要性判断。
 */
data class RankingInfo(
    val rank: Int? = null,
    val importance: Int? = null,
    val importanceExplanation: String? = null,
    val lastAudiblyAlertedMillis: Long? = null,
    val userSentiment: Int? = null,
)
