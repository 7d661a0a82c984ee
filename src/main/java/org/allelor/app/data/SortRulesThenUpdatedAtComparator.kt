/*
 * Breaks ties left by the previous comparator using updatedAtMs, most recent first.
 */
package org.allelor.app.data

import org.allelor.app.contract.Rule

class SortRulesThenUpdatedAtComparator(
    private val previous: Comparator<Rule>,
) : Comparator<Rule> {
    override fun compare(a: Rule, b: Rule): Int {
        val compare = previous.compare(a, b)
        // Any nonzero result from previous decides the order, so this key only orders rules that
        // are otherwise equal.
        return if (compare == 0) b.updatedAtMs.compareTo(a.updatedAtMs) else compare
    }
}
