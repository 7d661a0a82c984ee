/*
 * Carries an action's outcome and an optional degrade reason.
 */
package com.allelor.capture.exec

data class ActionResult(
    val outcome: ExecutionOutcome,
    val degradeReason: String? = null
)
