package com.allelor.capture.command

import com.allelor.capture.store.SnoozedItem
import org.json.JSONObject

// ---- JSON 塑形

internal fun SnoozedItem.toJson(): JSONObject = JSONObject()
    .put("recordId", recordId).put("key", key).put("packageName", app.packageName)
    .put("userId", app.userId).put("title", title ?: org.json.JSONObject.NULL)
    .put("text", text ?: org.json.JSONObject.NULL).put("snoozeUntilMs", snoozeUntilMs)
    .put("ruleId", ruleId ?: org.json.JSONObject.NULL).put("postTime", postTime)
    .put("restoreState", restoreState).put("canRestore", canRestore)
