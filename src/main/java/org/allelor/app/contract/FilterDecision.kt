/*
 * Outcome of evaluating one notification: the decision and reason, the matched rule's id, priority
 * and specificity, the conflict losers, the parameters, timing and engine version.
 */
package org.allelor.app.contract

data class FilterDecision(
    val eventId: String,
    val sbnKey: String,
    val packageName: String,
    val decision: Decision,
    val reason: Reason,
    val matchedRuleId: String?,
    val priority: Int?,
    val specificity: Int?,
    val conflictLosers: List<String> = emptyList(),
    val params: DecisionParams = DecisionParams(),
    val decidedAtMs: Long,
    val evalLatencyUs: Long,
    val engineVersion: String,
)
