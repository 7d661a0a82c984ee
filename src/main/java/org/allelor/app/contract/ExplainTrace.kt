/*
 * Records which exemptions, candidate rules and quiet-hours state shaped one explanation.
 */
package org.allelor.app.contract

data class ExplainTrace(
    val safetyExempt: Boolean,
    val systemExempt: Boolean,
    val candidates: List<Candidate>,
    val quietHoursActive: Boolean,
)
