/*
 * Bundles a snapshot of capture state into one JSON status reply: access and service connection
 * flags, buffer, drop and suppression counters, record, snooze and rule counts, and version
 * strings.
 */
package com.allelor.capture.command

import org.json.JSONObject

data class StatusReport(
    override val ok: Boolean,
    val accessGranted: Boolean = false,
    val serviceConnected: Boolean = false,
    val buffered: Int = 0,
    val dropped: Long = 0L,
    val suppressed: Long = 0L,
    val lastConnectedMs: Long? = null,
    val lastDisconnectedMs: Long? = null,
    val records: Int = 0,
    val snoozed: Int = 0,
    val rules: Int = 0,
    val schemaVersion: String = "",
    val engineVersion: String = "",
    override val error: String? = null
) : CommandResult {
    /**
     * The two connection timestamps are nullable and become JSON null when absent, so a missing
     * time stays distinct from 0; error follows the same rule, while every other field is always
     * written, falling back to its default.
     */
    override fun toJson(): JSONObject =
        JSONObject()
            .put("ok", ok)
            .put("accessGranted", accessGranted)
            .put("serviceConnected", serviceConnected)
            .put("buffered", buffered)
            .put("dropped", dropped)
            .put("suppressed", suppressed)
            .put("lastConnectedMs", lastConnectedMs ?: JSONObject.NULL)
            .put("lastDisconnectedMs", lastDisconnectedMs ?: JSONObject.NULL)
            .put("records", records)
            .put("snoozed", snoozed)
            .put("rules", rules)
            .put("schemaVersion", schemaVersion)
            .put("engineVersion", engineVersion)
            .put("error", error ?: JSONObject.NULL)
}
