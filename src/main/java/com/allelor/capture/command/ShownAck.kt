package com.allelor.capture.command

import org.json.JSONObject

/** `shown` ack — how many were marked shown, and the total. */
data class ShownAck(
    override val ok: Boolean,
    val shown: Int = 0,
    val total: Long = 0,
    override val error: String? = null,
) : CommandResult {
    /**
     * An unset error is written as JSON null, so the key is always present.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("ok", ok)
        .put("shown", shown)
        .put("total", total)
        .put("error", error ?: JSONObject.NULL)
}
