/*
 * Turns one notification record into a single JSON line for a sample export, with no trailing
 * newline. The three text fields are first made null when blank and cut to 512 code points. Those
 * bounded values feed the written fields, the code-point lengths and the SampleLanguage guess.
 * Redaction, label, rule id and score each decide whether a key is written, is null or is left
 * out, and the final toString escapes any embedded newlines so the result stays on one line.
 */
package com.allelor.engine.samples

import com.allelor.engine.record.NotificationRecord
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 行编码。把一条 [NotificationRecord] 转成 JSONL 字符串（**不带换行**）。
 *
 * - 输出是被 [JSONObject] escape 过的字符串，内嵌换行 / `"` / 控制字符都被处理为
 *   合法 JSON 转义序列。
 */
internal object SampleLine {
    /** 已知标注集合之内才写。任何别的字符串按空处理。 */
    private val VALID_LABELS = setOf("spam", "normal")

    /**
     * @param record 一条已入记录
     * @param redaction 当次导出固定档位
     * @param label 用户标注：`spam` / `normal` / null（未标注）。其它值按 null。
     */
    @Throws(JSONException::class)
    fun encode(record: NotificationRecord, redaction: Redaction, label: String?): String {
        // Bounding happens first so every later use sees the same string; a 600-code-point text
        // becomes 512, and text_len then reports 512.
        val title = bounded(record.title)
        val text = bounded(record.text)
        val subText = bounded(record.subText)
        // Null or any value other than "spam" or "normal" gives null here, and the labels key is
        // then left out entirely.
        val labelInSet = label?.takeIf { it in VALID_LABELS }
        val o = JSONObject()
        o.put("app_package", record.appUID.packageName)
        o.put("app_label", appLabel(record))
        o.put("post_time_ms", record.postTime)
        if (redaction == Redaction.TEXT_REMOVED) {
            // 关键不变量：TEXT_REMOVED 下 text/* 为 null（不留任何内容）。
            o.put("title", JSONObject.NULL)
            o.put("text", JSONObject.NULL)
            o.put("sub_text", JSONObject.NULL)
        } else {
            // A whitespace-only field was already turned into null by bounded, so it is written as
            // JSON null rather than as blanks.
            o.put("title", title ?: JSONObject.NULL)
            o.put("text", text ?: JSONObject.NULL)
            o.put("sub_text", subText ?: JSONObject.NULL)
        }
        o.put("category", category(record) ?: JSONObject.NULL)
        o.put("decision", record.qaDecision.wire)
        // Only the first executed entry is read; an empty list or an id of zero or below writes
        // null.
        val ruleId = record.executed.firstOrNull()?.ruleId?.takeIf { it > 0 }
        o.put("rule_id", ruleId ?: JSONObject.NULL)
        val score = record.machineLearning.score
        // A NaN score or one outside 0..1 leaves out the ai_score key rather than writing null;
        // for example 1.2 is left out and 0.8 is written as a double.
        if (!score.isNaN() && score >= 0f && score <= 1f) {
            o.put("ai_score", score.toDouble())
        }
        if (labelInSet != null) {
            o.put("labels", JSONArray().put(labelInSet))
        }
        // Lengths count the bounded values, so they never exceed 512, and a null field counts as
        // 0.
        o.put("title_len", codePointLength(title))
        o.put("text_len", codePointLength(text))
        o.put("sub_text_len", codePointLength(subText))
        // The result is null only when all three bounded fields are null.
        val lang = SampleLanguage.of(title, text, subText)
        o.put("lang", lang ?: JSONObject.NULL)
        return o.toString()
    }

    /** label 是否为已知标注。 */
    fun hasLabel(label: String?): Boolean = label != null && label in VALID_LABELS

    /**
     * 空白值 → null，否则裁到 [MAX_TEXT_CODE_POINTS]。
     */
    private fun bounded(value: String?): String? {
        if (value == null) return null
        if (value.isBlank()) return null
        return takeCodePoints(value)
    }

    private fun takeCodePoints(value: String): String {
        // Counting code points instead of chars keeps surrogate pairs whole: offsetByCodePoints
        // gives the char index just past the 512th code point, so substring never splits an emoji.
        val len = value.codePointCount(0, value.length)
        return if (len > MAX_TEXT_CODE_POINTS) {
            val endIdx = value.offsetByCodePoints(0, MAX_TEXT_CODE_POINTS)
            value.substring(0, endIdx)
        } else {
            value
        }
    }

    private fun codePointLength(value: String?): Int =
        value?.let { it.codePointCount(0, it.length) } ?: 0

    private fun appLabel(record: NotificationRecord): String {
        // 在 extra 里按候选 key 查应用名；未命中则用包名。
        val candidates = listOf("app_label", "appLabel", "app_name")
        // Keys are tried in list order and the first non-blank value wins, cut to 100 chars; with
        // none present the package name is used.
        for (k in candidates) {
            val v = record.extra[k]
            if (!v.isNullOrBlank()) return v.take(MAX_APP_LABEL)
        }
        return record.appUID.packageName.take(MAX_APP_LABEL)
    }

    private fun category(record: NotificationRecord): String? {
        // A missing or blank category becomes null and is written as JSON null.
        val v = record.extra["category"]
        if (v.isNullOrBlank()) return null
        return v.take(MAX_CATEGORY)
    }

    /** 单字段文字上限（按 codepoint 计）。超长时裁到此值。 */
    const val MAX_TEXT_CODE_POINTS: Int = 512

    /** app_label 上限。 */
    private const val MAX_APP_LABEL: Int = 100

    /** category 上限。 */
    private const val MAX_CATEGORY: Int = 64
}
