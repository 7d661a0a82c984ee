package com.allelor.engine.ai

/**
 * AI 阈值规则。
 *
 * - threshold（用户输入 = **最大可拦截分数**）：范围 **0..1000（permille，整数）**。
 * - effective = `threshold` **钉在 [0, 800]**（>800 一律按 800 处理）。
 */
object AiThreshold {
    const val MAX = 1000
    const val MAX_EFFECTIVE = 800
    const val DEFAULT = 800      // 默认 = MAX_EFFECTIVE
    const val MIN = 0

    /** threshold(0..1000) → effective 阈值，钉在 [0, 800]。 */
    fun effectiveOf(permille: Int): Int = permille.coerceIn(MIN, MAX).coerceAtMost(MAX_EFFECTIVE)

    /** 是否合法 threshold（permille 0..1000）。 */
    fun isValid(permille: Int): Boolean = permille in MIN..MAX
}
