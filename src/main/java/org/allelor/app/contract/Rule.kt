package org.allelor.app.contract

/**
 * Domain model of a rule.
 */
data class Rule(
    val id: String,
    val intId: Int? = null,
    val name: String,
    val enabled: Boolean = true,
    val action: String,
    val lockedActionsJson: String? = null,
    val priority: Int = 500,
    val match: MatchRule,
    val params: RuleParams = RuleParams(),
    val note: String = "",
    val createdAtMs: Long,
    val updatedAtMs: Long,
)
