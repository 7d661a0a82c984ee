/*
 * Holds the outcome of unsnoozing one key, including the resulting state, the affected row count
 * and whether the item was reposted.
 */
package com.allelor.capture.command

import org.json.JSONObject

data class UnsnoozeAck(
    override val ok: Boolean,
    val key: String,
    val state: String = "",
    val updatedRows: Int = 0,
    override val error: String? = null,
    val reposted: Boolean = false
) : CommandResult {
    /**
     * error becomes JSON null when absent, while state defaults to an empty string rather than
     * null.
     */
    override fun toJson(): JSONObject =
        JSONObject()
            .put("ok", ok)
            .put("key", key)
            .put("state", state)
            .put("updatedRows", updatedRows)
            .put("reposted", reposted)
            .put("error", error ?: JSONObject.NULL)
}
