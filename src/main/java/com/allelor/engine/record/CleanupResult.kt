package com.allelor.engine.record

/**
 * 一次清理的结果摘要。
 * - [retentionDays] / [maxRows]：本次使用的保留策略
 * - [deleted]：删除的记录行数
 * - [remaining]：清理完成后仍保留的行数
 * - [deletedQueue]：删除的队列行数
 */
data class CleanupResult(
    val deleted: Int,
    val remaining: Long,
    val retentionDays: Int,
    val maxRows: Int,
    val deletedQueue: Int,
)
