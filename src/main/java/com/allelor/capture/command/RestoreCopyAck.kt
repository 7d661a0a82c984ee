package com.allelor.capture.command

import org.json.JSONObject

/**
 * `restore-copy` ack — the outcome of copying a record back, told apart by [state] and [code],
 * with an optional [message] and [error].
 */
data class RestoreCopyAck(
    override val ok: Boolean,
    val recordId: Long,
    val state: String = "",
    val code: String = "",
    val message: String? = null,
    override val error: String? = null,
) : CommandResult {
    /**
     * state and code default to empty strings, so they are always written. An unset message or
     * error becomes JSON null, so every key is always present.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("ok", ok)
        .put("recordId", recordId)
        .put("state", state)
        .put("code", code)
        .put("message", message ?: JSONObject.NULL)
        .put("error", error ?: JSONObject.NULL)
}
