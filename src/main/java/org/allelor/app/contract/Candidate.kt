/*
 * Holds one candidate's action with priority, specificity, rank position and an optional
 * eliminatedBy value.
 */
package org.allelor.app.contract

data class Candidate(
    val id: String,
    val action: String,
    val priority: Int,
    val specificity: Int,
    val createdAtMs: Long,
    val isAllowlist: Boolean,
    val rankPosition: Int,
    val eliminatedBy: String?,
)
