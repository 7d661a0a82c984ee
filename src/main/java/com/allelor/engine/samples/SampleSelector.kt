package com.allelor.engine.samples

/**
 * 导出选择参数。
 * @param days null 表示全部历史；否则只取最近 days 天
 * @param includeText false 时剥掉通知标题/正文（见 [SampleLine]）
 * @param includeLabels true 时携带用户事后标注
 * @param contributorId 贡献者标识；null 表示匿名
 * @param consentAtMs 用户确认导出的时刻（毫秒）；必须 > 0
 */
data class SampleSelector(
    val scope: SampleScope = SampleScope.ALL,
    val days: Int? = null,
    val includeText: Boolean = true,
    val includeLabels: Boolean = false,
    val contributorId: String? = null,
    val consentAtMs: Long,
) {
    init {
        // Any other value, such as 14, makes construction throw IllegalArgumentException.
        require(days == null || days in ALLOWED_DAYS) {
            "days 只能取 null / 7 / 30 / 90，收到 $days"
        }
        // There is no default, so every selector carries a consent time, and 0 or a negative value
        // is rejected.
        require(consentAtMs > 0) { "consent_at 必须是用户确认时刻（毫秒 > 0），否则不许导出" }
        require(contributorId == null || CONTRIBUTOR_ID_PATTERN.matches(contributorId)) {
            "contributor_id 只允许字母、数字、下划线或短横线，4–32 位"
        }
    }

    /** 与 [includeText] 对应的脱敏等级 */
    val redaction: Redaction get() = if (includeText) Redaction.NONE else Redaction.TEXT_REMOVED

    companion object {
        val ALLOWED_DAYS = setOf(7, 30, 90)
        /**
         * Used as a whole-string match, so "abc" is too short and "user_01" passes.
         */
        val CONTRIBUTOR_ID_PATTERN = Regex("[A-Za-z0-9_-]{4,32}")
    }
}
