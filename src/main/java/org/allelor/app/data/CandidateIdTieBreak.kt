/*
 * Defers to the wrapped comparator; on a tie, falls back to ascending candidate id.
 */
package org.allelor.app.data

import org.allelor.app.contract.Candidate

/**
 * 候选最终 tiebreak：前序比较相等时按 [Candidate.id] **升序**。
 */
internal class CandidateIdTieBreak<T : Candidate>(
    private val thisThenBy: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = thisThenBy.compare(a, b)
        if (first != 0) return first
        // Not reversed, unlike the descending tie-breaks.
        return compareValues(a.id, b.id)
    }
}
