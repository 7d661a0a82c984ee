package com.allelor.engine.record

/**
 * 导出参数。
 * - [limit]：本次导出最多多少行；null = 不限。
 * - [fromMs] / [toMs]：评估时间区间过滤（null = 不限）。
 * - [pageSize]：分页大小。
 * - [maxBytes]：输出字节上限；null = 不限。
 * - [qaDecisionAlias]：是否输出 QA 字段别名 `decision`。
 */
data class ExportOptions(
    val limit: Int? = null,
    val fromMs: Long? = null,
    val toMs: Long? = null,
    val pageSize: Int = 200,
    val maxBytes: Long? = null,
    val qaDecisionAlias: Boolean = true,
) {
    init {
        // Each page fetch needs a positive size; a limit or maxBytes of zero is allowed, and null
        // means unbounded.
        require(pageSize > 0) { "pageSize must be > 0" }
        require(limit == null || limit >= 0) { "limit must be >= 0" }
        require(maxBytes == null || maxBytes >= 0) { "maxBytes must be >= 0" }
    }
}
