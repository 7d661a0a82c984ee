package com.allelor.capture.ai

/**
 * AI 调试开关的 SharedPreferences key。
 */
object AiDebugKeys {
    const val DELAY_MS = "ai_debug_delay_ms"          // 人为推理延迟（ms）
    const val ASSETS_MISSING = "ai_debug_assets_missing" // true → 假装模型资产缺失
}
