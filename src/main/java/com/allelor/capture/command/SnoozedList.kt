/*
 * Reports the currently snoozed items together with the time the listing was taken, serialized to
 * JSON.
 */
package com.allelor.capture.command

import com.allelor.capture.store.SnoozedItem
import org.json.JSONArray
import org.json.JSONObject

data class SnoozedList(
    override val ok: Boolean,
    val nowMs: Long = 0L,
    val items: List<SnoozedItem> = emptyList(),
    override val error: String? = null
) : CommandResult {
    /**
     * count is derived from items.size, so it always matches the array; each item serializes
     * itself through SnoozedItem.toJson.
     */
    override fun toJson(): JSONObject =
        JSONObject()
            .put("ok", ok)
            .put("nowMs", nowMs)
            .put("count", items.size)
            .put("items", JSONArray(items.map { it.toJson() }))
            .put("error", error ?: JSONObject.NULL)
}
