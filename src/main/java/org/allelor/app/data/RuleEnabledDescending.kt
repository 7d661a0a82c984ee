package org.allelor.app.data

import org.allelor.app.contract.Rule

/**
 * 规则排序首级：按 [Rule.enabled] 降序（启用的规则排在前面）。
 */
internal class RuleEnabledDescending<T : Rule> : Comparator<T> {
    /**
     * Swapping arguments makes enabled true sort before false, since false compares lower.
     */
    override fun compare(a: T, b: T): Int = compareValues(b.enabled, a.enabled)
}
