/*
 * Defers to the wrapped comparator and, on a tie, puts the candidate with larger specificity
 * first.
 */
package org.allelor.app.data

import org.allelor.app.contract.Candidate

/**
 * 候选 tiebreaker：按 [Candidate.specificity] 降序（数字越大 = 越专 = 越优先）。
 */
internal class CandidateSpecificityTieBreak<T : Candidate>(
    private val thisThenByDescending: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = thisThenByDescending.compare(a, b)
        if (first != 0) return first
        // Swapping b and a reverses the order, so specificity 3 beats 1.
        return compareValues(b.specificity, a.specificity)
    }
}
