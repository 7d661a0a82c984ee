/*
 * Orders hits by postTimeMs descending, newest first: 500 sorts before 200.
 */
package org.allelor.app.data

import org.allelor.app.contract.HitRecord

class FakeTimelineGroupStoreOrderedPostTimeComparator : Comparator<HitRecord> {

    override fun compare(
        o1: HitRecord,
        o2: HitRecord,
    ): Int = compareValues(o2.postTimeMs, o1.postTimeMs)
}
