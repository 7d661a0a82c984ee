/*
 * Trims stored notification history by age and by row count, reports what was removed, and seeds
 * synthetic records for exercising that cleanup. Cleanup takes its limits from the arguments, then
 * from store settings, then from defaults, and treats a limit of zero as disabled. It counts
 * finished queue entries older than the cutoff before and after calling the record store's policy,
 * and takes the difference as the number purged alongside the records. Seeding inserts every row
 * inside one atomic block.
 */
package com.allelor.engine.record

import com.allelor.engine.ActionCodes
import com.allelor.engine.ActionOutcome
import com.allelor.engine.ExecutedAction
import com.allelor.engine.QaDecision
import com.allelor.engine.SuppressedAction
import com.allelor.engine.TimeBase
import com.allelor.engine.model.AppUnit
import com.allelor.engine.store.JdbcStore

object RecordMaintenance {
    fun cleanup(store: JdbcStore, nowMs: Long = System.currentTimeMillis(), retentionDays: Int? = null, maxRows: Int? = null): CleanupResult {
        // Explicit arguments win over settings. A missing or non-numeric setting falls back to 7
        // days and 2000 rows.
        val days = retentionDays ?: (store.settings["history_retention_days"]?.toIntOrNull() ?: 7)
        val max = maxRows ?: (store.settings["history_retention_max"]?.toIntOrNull() ?: 2000)
        require(days >= 0) { "retentionDays must be >= 0" }
        require(max >= 0) { "maxRows must be >= 0" }
        val activeDays = days > 0
        val activeMax = max > 0
        // For example, days = 7 puts the cutoff 604,800,000 ms before nowMs. With days = 0 there
        // is no cutoff and no queue counting.
        val cutoff = if (activeDays) nowMs - days * 86_400_000L else null
        // Finished queue entries older than the cutoff, counted before and after the cleanup
        val doneBefore = if (cutoff == null) 0L else count(store,
            "SELECT COUNT(*) FROM action_queue WHERE state <> 'PENDING' AND created_at < ?", cutoff)
        val deleted = store.records.cleanupPolicy(nowMs, if (activeDays) days else null, if (activeMax) max else null)
        // The purge count is the drop in matching queue rows across the policy call, clamped at
        // zero in the result if the count rose.
        val donePurged = if (cutoff == null) 0L else doneBefore - count(store,
            "SELECT COUNT(*) FROM action_queue WHERE state <> 'PENDING' AND created_at < ?", cutoff)
        // A disabled limit is reported as 0, not as its configured value.
        return CleanupResult(deleted, count(store, "SELECT COUNT(*) FROM notification_records"),
            if (activeDays) days else 0, if (activeMax) max else 0, donePurged.toInt().coerceAtLeast(0))
    }

    fun seed(store: JdbcStore, count: Int, nowMs: Long = System.currentTimeMillis(),
             spacingMs: Long = 1_000L, oldCount: Int = 0, oldDays: Int = 8): Int {
        require(count >= 0) { "count must be >= 0" }
        var inserted = 0
        store.atomically {
            // New records step back spacingMs at a time from nowMs. Old records start oldDays
            // earlier, so with the defaults they fall outside a 7-day window.
            for (i in 0 until count) { store.records.insert(syntheticRecord(nowMs - i * spacingMs,i,"new")); inserted++ }
            for (i in 0 until oldCount) { store.records.insert(syntheticRecord(nowMs - oldDays*86_400_000L - i*spacingMs,i,"old")); inserted++ }
        }
        return inserted
    }

    internal fun syntheticRecord(evalMs: Long, index: Int, tag: String): NotificationRecord {
        val applied = listOf(ExecutedAction(ActionCodes.DISMISS,"D_VISIBILITY",101,evalMs,outcome=ActionOutcome.APPLIED,
            appliedAtMs=evalMs))
        val suppressed = listOf(SuppressedAction(ActionCodes.LATER,104,"K1_priority"))
        // Rule hits are the distinct ids of both lists in ascending order, here 101 and 104.
        val hits = (applied.map { it.ruleId } + suppressed.map { it.ruleId }).distinct().sorted()
        return NotificationRecord(0,AppUnit("com.example.synthetic",0),null,
            "0|com.example.synthetic|$tag-$index|null|$index","synthetic","合成通知 ${tag}-$index","这是合成的通知正文 ${tag}-$index",
            "副标题","展开后的正文","bigText",false,evalMs-50,evalMs,evalMs+100,3,1,1,hits,false,
            mapOf("synthetic" to "true"),RankingInfo(3,4,"high"),MachineLearningInfo(),
            applied,suppressed,emptyList(),RestoreState.NONE,evalMs,640,timeBase=TimeBase.POST_TIME,
            engineVersion="1.0.0",schemaVersion=1,qaDecision=QaDecision.BLOCK)
    }

    /**
     * Arguments are bound by position starting at 1. A query that returns no row yields 0.
     */
    private fun count(store: JdbcStore, sql: String, vararg args: Any?): Long =
        store.database.connection.prepareStatement(sql).use { statement ->
            args.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
            statement.executeQuery().use { result -> if (result.next()) result.getLong(1) else 0L }
        }
}
