package com.allelor.capture.command

import org.json.JSONException
import org.json.JSONObject

/**
 * **命令结果契约**：结果可序列化成单行 JSON，错误以结构化字段外露。
 */
interface CommandResult {
    /** 该调用是否按命令语义成功。 */
    val ok: Boolean

    /** 失败时的结构化 reason 码；可为 null。 */
    val error: String?

    /** 序列化为单行 JSON。 */
    @Throws(JSONException::class)
    fun toJson(): JSONObject
}
