package com.allelor.capture

/**
 * 从通知 extras 提取 title / text / bigText / subText / summaryText，各自经 [normalize] 处理。
 */
object NotificationTextExtractor {
    /** extras 键：标题 */
    const val EXTRA_TITLE: String           = "android.title"
    /** extras 键：正文 */
    const val EXTRA_TEXT: String            = "android.text"
    /** extras 键：大文本正文 */
    const val EXTRA_BIG_TEXT: String        = "android.bigText"
    /** extras 键：子文本 */
    const val EXTRA_SUB_TEXT: String        = "android.subText"
    /** extras 键：摘要文本 */
    const val EXTRA_SUMMARY_TEXT: String    = "android.summaryText"
    /** extras 键：进度 */
    const val EXTRA_PROGRESS: String        = "android.progress"
    /** extras 键：进度最大值 */
    const val EXTRA_PROGRESS_MAX: String    = "android.progressMax"
    /** extras 键：模板 */
    const val EXTRA_TEMPLATE: String        = "android.template"

    /**
     * 提取出的文本，均为 normalize 后的值，空则为 null。
     *
     * @property title       `android.title`
     * @property text        `android.text`
     * @property bigText     `android.bigText`
     * @property subText     `android.subText`
     * @property summaryText `android.summaryText`
     */
    data class Texts(
        val title: String?,
        val text: String?,
        val bigText: String?,
        val subText: String?,
        val summaryText: String?
    )

    /**
     * 从通知 extras 提取各文本字段。
     *
     * @param extras 通知 extras 视图。
     * @return 提取结果 [Texts]。
     */
    fun extract(extras: ExtrasView): Texts = Texts(
        title       = clean(extras.charSequence(EXTRA_TITLE)),
        text        = clean(extras.charSequence(EXTRA_TEXT)),
        bigText     = clean(extras.charSequence(EXTRA_BIG_TEXT)),
        subText     = clean(extras.charSequence(EXTRA_SUB_TEXT)),
        summaryText = clean(extras.charSequence(EXTRA_SUMMARY_TEXT))
    )

    /** 是否含进度字段。 */
    fun hasProgress(extras: ExtrasView): Boolean = extras.contains(EXTRA_PROGRESS)

    /**
     * 去除零宽空格、BOM 与 NUL，空白字符统一为普通空格，去头尾空白并把连续多空格压成一个；结果为空时返回 null。
     */
    fun normalize(raw: CharSequence?): String? {
        if (raw == null) return null
        val sb = StringBuilder(raw.length)
        /**
         * Iterates UTF-16 code units; a surrogate pair matches none of the checks and passes
         * through unchanged.
         */
        for (ch in raw) {
            when {
                // ZERO WIDTH SPACE
                ch == '\u200B' -> Unit
                // ZERO WIDTH NO-BREAK SPACE
                ch == '\uFEFF' -> Unit
                // NULL
                ch == '\u0000' -> Unit
                // 任意空白 => 普通空格
                ch.isWhitespace() -> sb.append(' ')
                else -> sb.append(ch)
            }
        }
        val trimmed = sb.toString().trim()
        // 连续多空格 => 一个空格
        val squashed = trimmed.replace(Regex(" {2,}"), " ")
        /**
         * Input made only of whitespace or removed characters gives null, never an empty string.
         */
        return squashed.ifEmpty { null }
    }

    /** 即 [normalize]。 */
    private fun clean(raw: CharSequence?): String? = normalize(raw)
}
