package com.allelor.engine.ai

/**
 * AI 松紧分档：LENIENT(最宽,800,默认) / STANDARD(均衡,656) / STRICT(最严,500)。
 *
 * - code 与 [wireName] 均可反查分档（[fromCode] / [fromWire]）。
 * - label 目前为空。
 */
enum class AiThresholdTier(val code: Int, val wireName: String, val permille: Int, val label: String) {
    LENIENT(0, "lenient", 800, ""),      // 最宽（默认）
    STANDARD(1, "standard", 656, ""),    // 均衡
    STRICT(2, "strict", 500, "");        // 最严

    companion object {
        val DEFAULT = LENIENT
        fun fromCode(code: Int): AiThresholdTier? = values().firstOrNull { it.code == code }
        fun fromWire(value: String?): AiThresholdTier? = values().firstOrNull { it.wireName.equals(value, ignoreCase = true) }
    }
}
