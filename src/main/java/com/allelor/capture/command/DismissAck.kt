/*
 * Serializes a dismiss request's outcome as ok, key and error, writing a null error as JSON null
 * so the field is always present.
 */
package com.allelor.capture.command

import org.json.JSONException
import org.json.JSONObject

/**
 * 释放请求结果：关联 key + 请求是否成功及错误码。
 */
data class DismissAck(
    override val ok: Boolean,
    val key: String,
    override val error: String? = null,
) : CommandResult {
    @Throws(JSONException::class)
    override fun toJson(): JSONObject = JSONObject()
        .put("ok", ok)
        .put("key", key)
        .put("error", error ?: JSONObject.NULL)
}
