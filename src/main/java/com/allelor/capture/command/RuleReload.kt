package com.allelor.capture.command

/**
 * Result of reloading the rules: how many rules were loaded and the [engineId].
 * [ok]=false carries [error]. Not a [CommandResult], so it has no JSON form.
 */
data class RuleReload(
    val ok: Boolean,
    val ruleCount: Int,
    val engineId: String = "",
    val error: String? = null,
)
