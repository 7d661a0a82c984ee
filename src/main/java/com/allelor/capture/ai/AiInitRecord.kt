/*
 * Holds one diagnostic record and converts it to and from a JSONObject for the JSONL log. fromJson
 * reverses toJson field by field and falls back to defaults for absent keys.
 */
package com.allelor.capture.ai

import org.json.JSONObject

/**
 * 一条 ai_init 诊断记录，可落盘重进后读取。
 *
 * - [type]：记录类别——`ai_init`（默认）/ `ai_runtime`。
 * - [ok]：true 成功；false 失败。
 * - [reason]：结构化枚举（`ml_model_missing` / `ml_model_corrupt` / `ml_init_failed` 等）。
 * - [errorCode]：稳定错误码（`E_ML_MODEL_MISSING` / `E_ML_MODEL_CORRUPT` /
 *   `E_ML_INIT_FAILED`）。
 * - [detail]：补充描述。
 */
data class AiInitRecord(
    val type: String = AiInitLog.RECORD_TYPE,
    val atMs: Long,
    val ok: Boolean,
    val errorCode: String? = null,
    val reason: String? = null,
    val detail: String? = null,
    val durationMs: Long = 0L,
    val modelVersion: Long = 0L,
) {
    /**
     * Absent optional fields are written as JSONObject.NULL, so every key appears in each line.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("type", type)
        .put("", atMs)
        .put("result", if (ok) "" else "failed")
        .put("error_code", errorCode ?: JSONObject.NULL)
        .put("reason", reason ?: JSONObject.NULL)
        .put("detail", detail ?: JSONObject.NULL)
        .put("duration_ms", durationMs)
        .put("model_version", modelVersion)

    companion object {
        // A stored JSONObject.NULL can read back as the text "null", so blank or "null" strings
        // map back to Kotlin null. ok is true only when result equals what toJson writes for
        // success.
        fun fromJson(json: JSONObject): AiInitRecord = AiInitRecord(
            // 缺 type 字段时按 ai_init 兜底。
            type = json.optString("type", AiInitLog.RECORD_TYPE),
            atMs = json.optLong("", 0L),
            ok = json.optString("result") == "",
            errorCode = json.optString("error_code").takeIf { it.isNotBlank() && it != "null" },
            reason = json.optString("reason").takeIf { it.isNotBlank() && it != "null" },
            detail = json.optString("detail").takeIf { it.isNotBlank() && it != "null" },
            durationMs = json.optLong("duration_ms", 0L),
            modelVersion = json.optLong("model_version", 0L),
        )
    }
}
