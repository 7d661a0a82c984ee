/*
 * Builds the smaller decision_log record for a FilterDecision, a subset of the preview fields, and
 * renders it as one JSON line.
 */
package com.allelor.engine.qa

import com.allelor.engine.ActionCodes
import com.allelor.engine.FilterDecision
import org.json.JSONObject

object DecisionLog {
    /** decision_log 行：key, event_id, decision, action, rule_id?, latency_ms */
    fun toJson(decision: FilterDecision): JSONObject {
        // Type codes are collected first and then mapped to names joined by commas, so no executed
        // actions gives an empty string.
        val actions = decision.executed.map { it.type }
        val o = JSONObject()
        o.put("key", decision.notificationKey)
        o.put("event_id", decision.eventSeq.toString())
        o.put("decision", decision.qaDecision.wire)
        o.put("action", actions.joinToString(",") { ActionCodes.nameOf(it) })
        val firstAction = decision.executed.firstOrNull()
        // The rule comes from the first executed action only, and is JSON null when nothing ran.
        o.put("rule_id", if (firstAction != null) firstAction.ruleId else JSONObject.NULL)
        // 微秒 → 毫秒，可含小数
        o.put("latency_ms", decision.evalLatencyUs / 1000.0)
        return o
    }

    fun line(decision: FilterDecision): String = toJson(decision).toString()
}
