package com.allelor.engine.samples

/**
 * 样本导出范围。可选：[ALL] 全量、[FILTERED] 被过滤的、[AI_FLAGGED] 被 AI 标记的。
 */
enum class SampleScope(val wire: String) {
    /**
     * These wire strings are written to the manifest's filters.scope, so changing one changes the
     * exported output.
     */
    ALL("all"),
    FILTERED("filtered"),
    AI_FLAGGED("ai_flagged"),
}
