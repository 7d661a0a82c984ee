/*
 * Orders candidates by priority descending, so a priority of 5 precedes a priority of 2.
 */
package org.allelor.app.data

import org.allelor.app.contract.Candidate

class FakeRepositoryEvaluatePriorityComparator : Comparator<Candidate> {

    override fun compare(
        o1: Candidate,
        o2: Candidate,
    ): Int {
        return compareValues(o2.priority, o1.priority)
    }
}
