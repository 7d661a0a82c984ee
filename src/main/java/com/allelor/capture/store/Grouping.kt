package com.allelor.capture.store

import com.allelor.capture.exec.ActionCode
import com.allelor.engine.QaDecision
import com.allelor.engine.record.NotificationRecord
import java.time.Instant
import java.time.ZoneId

/**
 * Buckets are anchored on local midnight, not the epoch: a post 25 minutes after dayStart lands in
 * the bucket starting 20 minutes after it.
 */
object Grouping {

    /** Bucket width of 10 minutes. */
    const val WINDOW_MS: Long = 10 * 60_000L

    /** Minimum bucket count to qualify as a "batch". */
    const val MIN_COUNT: Int = 2

    /** Start-of-day boundary in the given zone (device's local TZ by default). */
    fun startOfLocalDay(postTimeMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(postTimeMs)
            .atZone(zoneId)
            .toLocalDate()
            .atStartOfDay(zoneId)
            .toInstant()
            .toEpochMilli()

    /**
     * Returns the next day's start as an exclusive bound; across a DST change a day may not be 24
     * hours long.
     */
    fun endOfLocalDay(postTimeMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(postTimeMs)
            .atZone(zoneId)
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(zoneId)
            .toInstant()
            .toEpochMilli()

    /** Floor `postTimeMs` to the nearest `windowMs` boundary anchored on `dayStart`. */
    fun bucketStart(dayStart: Long, postTimeMs: Long, windowMs: Long = WINDOW_MS): Long =
        dayStart + Math.floorDiv(postTimeMs - dayStart, windowMs) * windowMs

    /** Generate a stable group key from (app, user, bucketStart). */
    fun groupKey(appPkg: String, appUser: Int, bucketStart: Long): String =
        "$appPkg|$appUser|$bucketStart"

    /** Aggregate per-action counts for a batch of records. */
    fun actionsOf(records: List<NotificationRecord>): GroupActions {
        var block = 0; var later = 0; var mute = 0; var deliver = 0
        for (r in records) {
            val types = r.executed.map { it.type }
            when {
                // Each record counts once, under the first matching branch: BLOCK beats action
                // types, -1 beats 1, and records with neither, including those with no executed
                // actions, count as deliver.
                r.qaDecision == QaDecision.BLOCK -> block++
                types.contains(ActionCode.LATER) -> later++
                types.contains(ActionCode.MUTE) -> mute++
                else -> deliver++
            }
        }
        return GroupActions(block, later, mute, deliver)
    }
}
