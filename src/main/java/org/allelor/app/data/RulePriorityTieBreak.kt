/*
 * Wraps an earlier rule comparator and breaks its ties by priority, higher first.
 */
package org.allelor.app.data

import org.allelor.app.contract.Rule

/**
 * 规则 tiebreaker：按 [Rule.priority] 降序——大优先级在前。
 */
internal class RulePriorityTieBreak<T : Rule>(
    private val thisThenByDescending: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = thisThenByDescending.compare(a, b)
        if (first != 0) return first
        // Arguments swapped, so priority 10 precedes priority 2.
        return compareValues(b.priority, a.priority)
    }
}
