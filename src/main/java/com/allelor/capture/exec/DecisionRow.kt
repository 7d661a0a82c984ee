/*
 * Builds one decision record and turns it into a single JSON line for the capture log. toJsonLine
 * appends every field in a fixed order into one StringBuilder, so key order in the output never
 * varies. Nested lists become JSON arrays, and each element becomes an inline object. Nullable
 * scalars are written as a bare null token. String fields go through NotifyEventJson quoting. Some
 * fields are appended from their plain string form without quoting.
 */
package com.allelor.capture.exec

import com.allelor.capture.NotifyEventJson

/**
 * One decision row for the `capture-*.jsonl` log. [timeBase] records which time axis the
 * decision was evaluated against.
 */
data class DecisionRow(
    val key: String,
    val eventId: Long,
    val decision: String,
    val action: String?,
    val ruleId: Long?,
    val latencyMs: Long,
    /** Every rule that fully matched, in the order they were reported. */
    val matches: List<MatchedRule> = emptyList(),
    /** Side effects that actually ran. */
    val executed: List<ExecutedActionDetail> = emptyList(),
    /** Everything that was blocked, with its own `eliminated_by` provenance. */
    val suppressed: List<SuppressedAction> = emptyList(),
    val outcome: String? = null,
    val appliedAtMs: Long? = null,
    /** The numeric cancel reason; 0 when none was captured. */
    val dismissReason: Int = 0,
    val restoreState: String = "NONE",
    /** Empty means no throttle fired. */
    val throttled: List<String> = emptyList(),
    val machineLearning: MachineLearningScore = MachineLearningScore(),
    val timeBase: String = "postTime",
    val postTimeMs: Long = 0L,
    val reason: String = "NO_MATCH",
    val evalMs: Long = 0L
) {
    /**
     * Single-line JSON for the jsonl log. String values are quoted via [NotifyEventJson.quote];
     * rule conditions are written as booleans only.
     */
    fun toJsonLine(): String = buildString(256) {
        // Output always starts with key and event_id. Together they tie a log line back to one
        // notification event.
        append("{\"key\":").append(NotifyEventJson.quote(key))
        append(",\"event_id\":").append(eventId)
        append(",\"decision\":").append(NotifyEventJson.quote(decision))
        // A null action is written as the literal null, never as a quoted string.
        append(",\"action\":").append(action?.let(NotifyEventJson::quote) ?: "null")
        append(",\"rule_id\":").append(ruleId?.toString() ?: "null")
        append(",\"latency_ms\":").append(latencyMs)
        append(",\"matches\":[")
        // A comma goes only before elements after the first. An empty list gives [], and two
        // matches give {…},{…}.
        matches.forEachIndexed { i, m ->
            if (i > 0) append(',')
            append("{\"rule_id\":").append(m.ruleId)
            // Action values are joined with plain commas and written from their string form,
            // without quoting.
            append(",\"actions\":[").append(m.actions.joinToString(",")).append("]")
            // Each of the six condition flags becomes a JSON true or false literal. Keys are
            // always present, even when false.
            append(",\"conditions\":{\"app\":").append(if (m.conditions.app) "true" else "false")
            append(",\"text\":").append(if (m.conditions.text) "true" else "false")
            append(",\"time\":").append(if (m.conditions.time) "true" else "false")
            append(",\"week\":").append(if (m.conditions.week) "true" else "false")
            append(",\"charge\":").append(if (m.conditions.charge) "true" else "false")
            append(",\"screen\":").append(if (m.conditions.screen) "true" else "false")
            // The doubled brace closes both the conditions object and the match object.
            append("}}")
        }
        append("],\"executed\":[")
        executed.forEachIndexed { i, e ->
            if (i > 0) append(',')
            // The type is appended unquoted, the same way suppressed entries write their type.
            append("{\"type\":").append(e.type)
            append(",\"domain\":").append(e.domain?.let(NotifyEventJson::quote) ?: "null")
            append(",\"rule_id\":").append(e.ruleId?.toString() ?: "null")
            append(",\"source\":").append(NotifyEventJson.quote(e.source))
            append(",\"outcome\":").append(NotifyEventJson.quote(e.outcome))
            append(",\"degrade_reason\":").append(NotifyEventJson.quoteNullable(e.degradeReason))
            append(",\"applied_at_ms\":").append(e.appliedAtMs).append('}')
        }
        append("],\"suppressed\":[")
        suppressed.forEachIndexed { i, s ->
            if (i > 0) append(',')
            append("{\"type\":").append(s.type)
            append(",\"rule_id\":").append(s.ruleId)
            append(",\"eliminated_by\":").append(NotifyEventJson.quote(s.eliminatedBy)).append('}')
        }
        // This closes the suppressed array and returns to the top-level object for outcome.
        append("],\"outcome\":").append(outcome?.let(NotifyEventJson::quote) ?: "null")
        append(",\"applied_at_ms\":").append(appliedAtMs?.toString() ?: "null")
        append(",\"dismiss_reason\":").append(dismissReason)
        append(",\"restore_state\":").append(NotifyEventJson.quote(restoreState))
        append(",\"throttled\":[")
        throttled.forEachIndexed { i, t ->
            if (i > 0) append(',')
            append(NotifyEventJson.quote(t))
        }
        // This closes the throttled array and opens the machine_learning object. That object stays
        // open until the closing brace appended after its reason.
        append("],\"machine_learning\":{\"score\":").append(machineLearning.score)
        append(",\"filtered\":").append(if (machineLearning.filtered) "true" else "false")
        append(",\"modelVersion\":").append(machineLearning.modelVersion)
        append(",\"reason\":").append(NotifyEventJson.quote(machineLearning.reason)).append("}")
        append(",\"post_time_ms\":").append(postTimeMs)
        append(",\"time_base\":").append(NotifyEventJson.quote(timeBase))
        // This reason is top-level. It is separate from the machine_learning reason because the
        // nested object was already closed.
        append(",\"reason\":").append(NotifyEventJson.quote(reason))
        append(",\"eval_ms\":").append(evalMs)
        // No newline is appended, so each call yields exactly one line's content.
        append('}')
    }
}
