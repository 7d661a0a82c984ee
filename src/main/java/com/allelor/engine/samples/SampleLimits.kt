package com.allelor.engine.samples

/**
 * 样本导出上限。
 *
 * @property maxCount 最多写入的样本条数（默认 50_000）。
 * @property maxBytes 累计字节上限（默认 20 MiB）。
 * @property pageSize 分页查询每页大小（默认 500）。
 */
data class SampleLimits(
    val maxCount: Int = 50_000,
    val maxBytes: Long = 20L shl 20,
    val pageSize: Int = 500,
) {
    init {
        require(maxCount >= 0) { "maxCount must be >= 0" }
        require(maxBytes >= 0) { "maxBytes must be >= 0" }
        // Zero is allowed for both caps, but a page must hold at least one row.
        require(pageSize > 0) { "pageSize must be > 0" }
    }

    companion object {
        val DEFAULT: SampleLimits = SampleLimits()
    }
}
