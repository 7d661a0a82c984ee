package com.allelor.engine.record

import com.allelor.engine.store.HistoryFilter

/** Reads one ordered export page per call. */
fun interface RecordPageSource {
    /**
     * The exporter treats a page shorter than limit as the end of the data and resumes after the
     * given (evalMs, id).
     */
    fun page(
        filter: HistoryFilter,
        afterEvalMs: Long?,
        afterId: Long?,
        limit: Int,
    ): List<NotificationRecord>
}
