/*
 * Defines a store of ML feedback labels keyed by record id; toggle is built only from get followed
 * by set, so an implementation needs those two to agree.
 */
package com.allelor.capture.store

/**
 * ML 反馈存储抽象。
 */
interface MlFeedbackStore {
    /** 写入或改判 label；label 为 null 表示清除。 */
    fun set(recordId: Long, label: Int?, metaJson: String? = null, nowMs: Long = System.currentTimeMillis()): MlFeedbackEntry?

    /** 清除反馈。 */
    fun remove(recordId: Long): Boolean

    /** 读取当前 label；无记录返回 null。 */
    fun get(recordId: Long): Int?

    fun byRecord(recordId: Long): MlFeedbackEntry?
    fun all(limit: Int = DEFAULT_LIMIT): List<MlFeedbackEntry>
    fun count(): Int
    fun countByLabel(): Map<Int, Int>
    fun clearAll(): Int

    /** toggle(recordId, label) —— 同标签再次=清除（null），异标签=改判为新 label。 */
    fun toggle(recordId: Long, label: Int, metaJson: String? = null, nowMs: Long = System.currentTimeMillis()): Int? {
        val current = get(recordId)
        // Example: with 1 stored, toggle with 1 gives null and clears it; with 1 stored, toggle
        // with 2 gives 2; with nothing stored, the label itself is set.
        val next: Int? = if (current == null || current != label) label else null
        set(recordId, next, metaJson, nowMs)
        return next
    }

    companion object {
        const val TABLE = "ml_feedback"
        const val DEFAULT_LIMIT = 200
    }
}
