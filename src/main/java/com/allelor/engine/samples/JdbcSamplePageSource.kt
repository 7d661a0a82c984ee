/*
 * Supplies sample pages by passing each request's filter, post-time range, after-post-time and
 * after-id position, and limit unchanged to the repository's post-time paging query.
 */
package com.allelor.engine.samples

import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.store.JdbcRecordRepository

class JdbcSamplePageSource(private val repository: JdbcRecordRepository) : SamplePageSource {
    /**
     * Returns the repository's list directly, with no extra filtering or reordering here.
     */
    override fun page(request: SamplePageRequest): List<NotificationRecord> = repository.pageByPostTime(
        filter = request.filter,
        fromPostTimeMs = request.fromPostTimeMs,
        toPostTimeMs = request.toPostTimeMs,
        afterPostTimeMs = request.afterPostTimeMs,
        afterId = request.afterId,
        limit = request.limit,
    )
}
