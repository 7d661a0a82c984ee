/*
 * Optional criteria for filtering hit records by decision, package, rule, time span and reason.
 */
package org.allelor.app.contract

data class HitFilter(
    val decisions: List<Decision>? = null,
    val packageName: String? = null,
    val ruleId: String? = null,
    val fromMs: Long? = null,
    val toMs: Long? = null,
    val reason: Reason? = null,
)
