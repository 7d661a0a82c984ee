package com.allelor.capture.store

/** 恢复副本结果。 */
data class RestoreCopyResult(
    val ok: Boolean,
    val recordId: Long,
    val state: String,
    val code: String,
    val message: String? = null
)
