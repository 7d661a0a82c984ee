package com.allelor.engine.samples

import com.allelor.engine.store.HistoryFilter

/** 单页样本查询参数。 */
data class SamplePageRequest(
    val filter: HistoryFilter,
    val fromPostTimeMs: Long?,
    val toPostTimeMs: Long?,
    val afterPostTimeMs: Long?,
    val afterId: Long?,
    val limit: Int,
)
