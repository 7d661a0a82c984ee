/*
 * Adapts the JDBC record repository to the RecordPageSource interface by plain delegation.
 */
package com.allelor.engine.record

import com.allelor.engine.store.HistoryFilter
import com.allelor.engine.store.JdbcRecordRepository

/**
 * 把 [JdbcRecordRepository.page] 适配为 [RecordPageSource]。
 */
class JdbcRecordPageSource(
    private val repository: JdbcRecordRepository,
) : RecordPageSource {
    /**
     * The filter, cursor values and limit pass through unchanged, and the repository decides page
     * contents and order.
     */
    override fun page(filter: HistoryFilter, afterEvalMs: Long?, afterId: Long?, limit: Int): List<NotificationRecord> =
        repository.page(filter, afterEvalMs, afterId, limit)
}
