package com.allelor.engine.record

/**
 * 导出结果元数据。
 * - [records]：写出的记录行数
 * - [bytes]：写出的总字节数
 * - [truncated]：是否提前停止
 * - [firstEvalMs]/[lastEvalMs]：写出范围内首/尾记录的评估时间戳
 */
data class ExportResult(
    val records: Int,
    val bytes: Long,
    val truncated: Boolean,
    val firstEvalMs: Long?,
    val lastEvalMs: Long?,
)
