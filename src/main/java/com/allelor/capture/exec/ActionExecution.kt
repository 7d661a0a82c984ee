package com.allelor.capture.exec

/** Records whether an action was really applied. */
data class ActionExecution(
    val type: Int,
    val domain: String? = null,
    val ruleId: Long? = null,
    val outcome: ExecutionOutcome,
    val degradeReason: String? = null,
    val appliedAtMs: Long = 0,
    val source: String = "rule",
    val throttleWindow: String? = null
)
