/*
 * Wraps an earlier rule comparator and breaks its ties by update time, most recent first.
 */
package org.allelor.app.data

import org.allelor.app.contract.Rule

/**
 * 规则 tiebreaker：按 [Rule.updatedAtMs] 降序——更新得更晚的规则在前。
 */
internal class RuleUpdatedAtTieBreak<T : Rule>(
    private val thisThenByDescending: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = thisThenByDescending.compare(a, b)
        if (first != 0) return first
        // Swapped arguments make a larger millisecond timestamp sort earlier.
        return compareValues(b.updatedAtMs, a.updatedAtMs)
    }
}
