/*
 * Breaks ties left by the previous comparator using priority, highest first.
 */
package org.allelor.app.data

import org.allelor.app.contract.Rule

class SortRulesThenPriorityComparator(
    private val previous: Comparator<Rule>,
) : Comparator<Rule> {
    override fun compare(a: Rule, b: Rule): Int {
        val compare = previous.compare(a, b)
        // The arguments are swapped to sort descending, so priority 5 sorts before 2.
        return if (compare == 0) b.priority.compareTo(a.priority) else compare
    }
}
