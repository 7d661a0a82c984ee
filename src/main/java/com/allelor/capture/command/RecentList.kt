/*
 * Carries recent notifications for a command reply.
 */
package com.allelor.capture.command

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 近期通知列表结果。
 */
data class RecentList(
    override val ok: Boolean,
    val items: List<RecentNotification> = emptyList(),
    override val error: String? = null,
) : CommandResult {
    /**
     * count is items.size, so the empty default gives count 0 and an empty items array; a null
     * error becomes JSON null.
     */
    @Throws(JSONException::class)
    override fun toJson(): JSONObject = JSONObject()
        .put("ok", ok)
        .put("count", items.size)
        .put("items", JSONArray(items.map { it.toJson() }))
        .put("error", error ?: JSONObject.NULL)
}
