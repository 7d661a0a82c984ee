package com.allelor.capture.store

/**
 * 一条用户的 ML 反馈记录。
 */
data class MlFeedbackEntry(
    val id: Long,
    /** 关联的记录 ID */
    val recordId: Long,
    /** 通知 key */
    val notificationKey: String,
    /** 标注标签 0=NORMAL / 1=SPAM */
    val label: Int,
    /** 通知所属包名 */
    val packageName: String,
    /** 正文的 SHA-256 */
    val textSha256: String,
    /** 标注时的模型得分 */
    val score: Float,
    /** 标注时的模型版本 */
    val modelVersion: Long,
    /** 创建时间 */
    val createdAt: Long,
    /** 附加信息 JSON */
    val metaJson: String? = null,
)
