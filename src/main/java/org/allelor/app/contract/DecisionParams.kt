/*
 * Holds optional decision settings; every field has a default, with muteSummary true and
 * deferUntilEnd false.
 */
package org.allelor.app.contract

data class DecisionParams(
    val groupWindowSec: Int? = null,
    val deferMinutes: Int? = null,
    val deferUntilEnd: Boolean = false,
    val deliverAtMs: Long? = null,
    val groupId: String? = null,
    val muteSummary: Boolean = true,
)
