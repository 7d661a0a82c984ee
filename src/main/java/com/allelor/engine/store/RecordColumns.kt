/*
 * Turns a NotificationRecord's list and state fields into the text stored in the
 * notification_records JSON columns. Each list becomes one JSON array string, and the restore
 * state becomes a name.
 */
package com.allelor.engine.store

import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.record.RecordJson

/**
 * [NotificationRecord] 与 notification_records 行之间的列映射辅助。
 * 负责将结构化字段打成 JSON 列。
 */
internal object RecordColumns {

    /**
     * Falls back to "NONE" when the name is empty, which matches the restore_state column default.
     */
    fun restoreState(r: NotificationRecord): String = r.restoreState.name.ifEmpty { "NONE" }

    fun executedJson(r: NotificationRecord): String {
        val arr = org.json.JSONArray()
        for (e in r.executed) arr.put(RecordJson.encodeExecuted(e))
        return arr.toString()
    }

    fun suppressedJson(r: NotificationRecord): String {
        val arr = org.json.JSONArray()
        for (s in r.suppressed) arr.put(RecordJson.encodeSuppressed(s))
        return arr.toString()
    }

    fun filterRuleIdsJson(r: NotificationRecord): String =
        org.json.JSONArray(r.filterRuleIds).toString()

    fun throttledJson(r: NotificationRecord): String =
        org.json.JSONArray(r.throttled).toString()
}
