/*
 * Serializes a FilterDecision into one JSON object for preview, with summary fields plus arrays of
 * matched rules, executed actions and suppressed actions. The line helper renders that same object
 * as one compact string, so each decision becomes one JSONL line.
 */
package com.allelor.engine.preview

import com.allelor.engine.ActionCodes
import com.allelor.engine.FilterDecision
import org.json.JSONArray
import org.json.JSONObject

object PreviewJson {
    /**
     * JSON 预览格式：event_id(string), key, decision, action（逗号分隔的动作名）, rule_id,
     * reason(wire), time_base, judgment_ms, eval_ms, eval_latency_us,
     * 以及 hit_rule_ids、matches、executed、suppressed 明细。
     */
    fun toJson(decision: FilterDecision): JSONObject {
        val root = JSONObject()
        root.put("event_id", decision.eventSeq.toString())
        root.put("key", decision.notificationKey)
        root.put("decision", decision.qaDecision.wire)
        // Executed action names are joined with commas in execution order, and an empty executed
        // list yields an empty string.
        root.put(
            "action",
            decision.executed.joinToString(",") { ActionCodes.nameOf(it.type) },
        )
        val firstAction = decision.executed.firstOrNull()
        // Only the first executed action's rule is reported here; with nothing executed the key
        // holds JSON null, so rule_id appears in every object.
        root.put("rule_id", if (firstAction != null) firstAction.ruleId else JSONObject.NULL)
        root.put("reason", decision.reason.wireName)
        root.put("time_base", decision.timeBase.wire)
        root.put("judgment_ms", decision.judgmentMs)
        root.put("eval_ms", decision.evalMs)
        root.put("eval_latency_us", decision.evalLatencyUs)
        // Sorting keeps this id list stable whatever order the decision stores it in.
        root.put("hit_rule_ids", JSONArray(decision.hitRuleIds.sorted()))

        val matches = JSONArray()
        // Matches are written by ascending rule id, so hits from rules 9 then 2 come out as 2 then
        // 9, while the executed and suppressed arrays below keep the decision's own order.
        for (mh in decision.matches.sortedBy { it.rule.id }) {
            val m = JSONObject()
            m.put("rule_id", mh.rule.id)
            // Only raw action type codes appear here, unlike the executed and suppressed entries,
            // which also carry names.
            m.put("actions", JSONArray(mh.actions.map { it.type }))
            val conds = JSONObject()
            conds.put("app", mh.conditions.app)
            conds.put("text", mh.conditions.text)
            conds.put("time", mh.conditions.time)
            conds.put("week", mh.conditions.week)
            conds.put("charge", mh.conditions.charge)
            conds.put("screen", mh.conditions.screen)
            m.put("conditions", conds)
            matches.put(m)
        }
        root.put("matches", matches)

        val executed = JSONArray()
        for (a in decision.executed) {
            val o = JSONObject()
            o.put("type", a.type)
            o.put("name", ActionCodes.nameOf(a.type))
            o.put("domain", a.domain)
            o.put("rule_id", a.ruleId)
            o.put("source", a.source)
            o.put("execute_at_ms", a.executeAtMs)
            executed.put(o)
        }
        root.put("executed", executed)

        val suppressed = JSONArray()
        for (a in decision.suppressed) {
            val o = JSONObject()
            o.put("type", a.type)
            o.put("name", ActionCodes.nameOf(a.type))
            o.put("rule_id", a.ruleId)
            o.put("eliminated_by", a.eliminatedBy)
            suppressed.put(o)
        }
        root.put("suppressed", suppressed)
        return root
    }

    /** 单条 JSONL：一条决策 = 一行 JSON */
    fun line(decision: FilterDecision): String = toJson(decision).toString()
}
