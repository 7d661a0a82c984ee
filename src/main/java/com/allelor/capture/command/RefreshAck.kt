package com.allelor.capture.command

import org.json.JSONObject

/** `refresh` ack — the rule count plus the expired, snoozed and record counts after the refresh. */
data class RefreshAck(
    override val ok: Boolean,
    val ruleCount: Int = 0,
    val expiredQueue: Int = 0,
    val snoozed: Int = 0,
    val records: Int = 0,
    override val error: String? = null,
) : CommandResult {
    /**
     * The counts default to 0, so a failed refresh still writes every count key. An unset error
     * becomes JSON null rather than being dropped.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("ok", ok)
        .put("ruleCount", ruleCount)
        .put("expiredQueue", expiredQueue)
        .put("snoozed", snoozed)
        .put("records", records)
        .put("error", error ?: JSONObject.NULL)
}
