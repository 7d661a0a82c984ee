/*
 * Builds and parses the tier part of feedback metaJson with org.json: ofTier writes a four-key
 * object, and tierOf reads back only its tier value.
 */
package com.allelor.capture.store

import org.json.JSONException

/**
 * metaJson 中档位字段的读写。
 */
object MlFeedbackMeta {

    /** 档位未知。 */
    const val TIER_UNKNOWN: Int = -1

    /** 读取 metaJson 中的档位；缺键、解析失败或不在 0..2 时返回 -1。 */
    fun tierOf(metaJson: String?): Int =
        metaJson?.takeIf { it.isNotBlank() }
            ?.let { runCatching { org.json.JSONObject(it).optInt("tier", TIER_UNKNOWN) }.getOrDefault(TIER_UNKNOWN) }
            ?.takeIf { it in 0..2 } ?: TIER_UNKNOWN

    /** 生成包含档位信息的 metaJson。 */
    @Throws(JSONException::class)
    fun ofTier(
        tier: Int,
        tierName: String,
        thresholdPermille: Int,
        source: String = "ui",
    ): String = org.json.JSONObject().apply {
        // A tier outside 0..2, such as 5, is still written, but tierOf returns TIER_UNKNOWN when
        // it reads that metaJson back.
        put("tier", tier)
        put("tierName", tierName)
        put("thresholdPermille", thresholdPermille)
        put("source", source)
    }.toString()
}
