/*
 * Pairs a field name with a regex string as plain immutable data.
 */
package org.allelor.app.contract

data class AdvancedTextNode(
    val field: String,
    val regex: String,
)
