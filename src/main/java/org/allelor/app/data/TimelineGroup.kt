package org.allelor.app.data

import org.allelor.app.contract.HitRecord

/** A time bucket of one package's hit cards. [actions] counts the group members' actions. */
data class TimelineGroup(
    val groupKey: String,
    val packageName: String,
    val userId: Int,
    val bucketStart: Long,
    val count: Int,
    val firstPostTimeMs: Long,
    val lastPostTimeMs: Long,
    val representative: HitRecord,
    val actions: TimelineGroupActions
)
