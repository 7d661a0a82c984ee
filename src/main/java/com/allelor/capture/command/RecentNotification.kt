package com.allelor.capture.command

import org.json.JSONObject

/**
 * One captured notification record, with the rule engine's verdict and the record's restore state.
 *
 * [qaDecision]   — the rule engine's verdict.
 * [reason]       — the reason reported alongside the verdict.
 * [restoreState] — the record's restore state.
 */
data class RecentNotification(
    val recordId: Long,
    val key: String,
    val packageName: String,
    val userId: Int,
    val title: String?,
    val text: String?,
    val postTimeMs: Long,
    val evalMs: Long,
    val qaDecision: String,
    val reason: String,
    val restoreState: String,
) {
    /**
     * title and text become JSONObject.NULL when absent, so both keys are always present as JSON
     * null. Putting a plain null into org.json removes the key instead.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("recordId", recordId)
        .put("key", key)
        .put("packageName", packageName)
        .put("userId", userId)
        .put("title", title ?: JSONObject.NULL)
        .put("text", text ?: JSONObject.NULL)
        .put("postTimeMs", postTimeMs)
        .put("evalMs", evalMs)
        .put("qaDecision", qaDecision)
        .put("reason", reason)
        .put("restoreState", restoreState)
}
