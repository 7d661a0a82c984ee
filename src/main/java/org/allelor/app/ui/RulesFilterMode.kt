/*
 * Selects rules by enabled state: ALL keeps every rule, CUSTOM keeps enabled ones and DISABLED
 * keeps the rest. filter and count apply the same test.
 */
package org.allelor.app.ui

import org.allelor.app.contract.Rule

internal enum class RulesFilterMode(val key: String) {
    ALL("all"), CUSTOM("custom"), DISABLED("disabled");

    fun matches(rule: Rule): Boolean = when (this) {
        ALL -> true
        CUSTOM -> rule.enabled
        DISABLED -> !rule.enabled
    }

    fun filter(rules: List<Rule>): List<Rule> = rules.filter { matches(it) }

    fun count(rules: List<Rule>): Int = rules.count { matches(it) }

    companion object {
        /**
         * Unknown or null keys fall back to ALL.
         */
        fun from(value: String?): RulesFilterMode =
            entries.firstOrNull { it.key == value } ?: ALL
    }
}
