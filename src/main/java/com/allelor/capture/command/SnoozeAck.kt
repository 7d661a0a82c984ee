/*
 * Holds the outcome of snoozing one key and serializes it to JSON for the command reply.
 */
package com.allelor.capture.command

import org.json.JSONObject

data class SnoozeAck(
    override val ok: Boolean,
    val key: String,
    val snoozeUntilMs: Long = 0L,
    override val error: String? = null
) : CommandResult {
    /**
     * A null error is written as JSON null, so the error key is always present.
     */
    override fun toJson(): JSONObject =
        JSONObject()
            .put("ok", ok)
            .put("key", key)
            .put("snoozeUntilMs", snoozeUntilMs)
            .put("error", error ?: JSONObject.NULL)
}
