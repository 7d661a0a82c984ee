package com.allelor.capture.store

/** 通知组聚合视图。 */
data class RecordGroup(
    val groupKey: String,
    val appPkg: String,
    val appUser: Int,
    val bucketStart: Long,
    val count: Int,
    val firstPostTime: Long,
    val lastPostTime: Long,
    val representativeRecordId: Long,
    val actions: GroupActions
)
