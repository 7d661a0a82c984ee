/*
 * Breaks ties left by a wrapped candidate comparator using creation time, earliest first.
 */
package org.allelor.app.data

import org.allelor.app.contract.Candidate

class FakeRepositoryEvaluateCreatedAtComparator(
    private val comparator: Comparator<Candidate>,
) : Comparator<Candidate> {

    override fun compare(
        o1: Candidate,
        o2: Candidate,
    ): Int {
        val byPrimary = comparator.compare(o1, o2)
        return if (byPrimary != 0) {
            byPrimary
        } else {
            // This is ascending order: when the primary comparison is equal, createdAtMs 100
            // precedes createdAtMs 200.
            compareValues(o1.createdAtMs, o2.createdAtMs)
        }
    }
}
