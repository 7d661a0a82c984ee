/*
 * Breaks ties left by the wrapped comparator by action rank, highest first.
 */
package org.allelor.app.data

import org.allelor.app.contract.Candidate

/**
 * 候选 tiebreaker：按 [FakeRepository.ACTION_RANK] 降序；表中没有的 action 按 0 计。
 */
internal class CandidateActionRankTieBreak<T : Candidate>(
    private val thisThenByDescending: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = thisThenByDescending.compare(a, b)
        if (first != 0) return first
        val bRank = FakeRepository.ACTION_RANK[b.action] ?: 0
        val aRank = FakeRepository.ACTION_RANK[a.action] ?: 0
        // Swapped arguments give descending order: rank 2 sorts before an unlisted action, which
        // counts as 0.
        return compareValues(bRank, aRank)
    }
}
