/*
 * Holds one allowlist record; enabled defaults to true when not passed.
 */
package org.allelor.app.contract

data class AllowlistEntry(
    val id: String,
    val name: String,
    val kind: String,
    val value: String,
    val enabled: Boolean = true,
    val createdAtMs: Long,
)
