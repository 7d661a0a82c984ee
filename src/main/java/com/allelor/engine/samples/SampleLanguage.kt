package com.allelor.engine.samples

/**
 * 样本的 `lang` 字段。**设备本地、确定性、零网络。**
 *
 * - 枚举值：`en` / `zh` / `mixed` / `other`
 * - 阈值：汉字占比 ≥ 75% → `zh`；占比 ≤ 25% → `en`；中间 → `mixed`；
 *   三字段全空 → null。
 * - 本类**不**调用任何识别库。
 */
internal object SampleLanguage {
    /** URL，抽去以免把其中的字母计入英文。 */
    private val URL = Regex("""https?://\S+""")

    /** 邮箱占位符，抽去以免干扰字母计数。 */
    private const val EMAIL_PLACEHOLDER = "user@example.com"

    /**
     * @return `zh` / `en` / `mixed` / `other`；三字段全空返回 null。
     */
    fun of(title: String?, text: String?, subText: String?): String? {
        val all = listOfNotNull(title, text, subText).filter { it.isNotBlank() }
        if (all.isEmpty()) return null
        val joined = all.joinToString(" ")
        // 抽 URL / email，避免英文字母占比被人为抬高。
        val raw = URL.replace(joined, " ").replace(EMAIL_PLACEHOLDER, " ")
        var han = 0
        var latin = 0
        var i = 0
        while (i < raw.length) {
            val cp = raw.codePointAt(i)
            when {
                // CJK Unified Ideographs 基本块
                cp in 0x4E00..0x9FFF -> han++
                // ASCII A-Z / a-z
                cp in 0x41..0x5A || cp in 0x61..0x7A -> latin++
            }
            // Step by the code point's char count so a surrogate pair, such as an emoji, is read
            // once and never as two halves.
            i += Character.charCount(cp)
        }
        val total = han + latin
        // Non-blank fields with no Han or ASCII letters, such as digits or emoji only, give
        // "other", not null.
        if (total == 0) return "other"
        if (han == 0) return "en"
        if (latin == 0) return "zh"
        // Both bounds are inclusive: 3 Han plus 1 Latin is 0.75, giving zh; 1 Han plus 3 Latin is
        // 0.25, giving en.
        val zhRatio = han.toDouble() / total.toDouble()
        return when {
            zhRatio >= 0.75 -> "zh"
            zhRatio <= 0.25 -> "en"
            else -> "mixed"
        }
    }
}
