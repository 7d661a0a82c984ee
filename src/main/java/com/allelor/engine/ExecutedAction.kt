/*
 * Records an action that a rule scheduled, and later its outcome.
 */
package com.allelor.engine

data class ExecutedAction(
    val type: Int,
    val domain: String,
    val ruleId: Int,
    val executeAtMs: Long,
    val appended: Boolean = false,
    val outcome: ActionOutcome? = null,
    val degradeReason: String? = null,
    val appliedAtMs: Long? = null,
    val source: String = "rule"
) {
    /**
     * Returns a copy with the outcome fields set; an omitted degradeReason or appliedAtMs becomes
     * null and clears any earlier value.
     */
    fun withOutcome(
        outcome: ActionOutcome,
        degradeReason: String? = null,
        appliedAtMs: Long? = null
    ): ExecutedAction = copy(
        outcome = outcome,
        degradeReason = degradeReason,
        appliedAtMs = appliedAtMs
    )
}
