/*
 * Orders hits by postTimeMs ascending, oldest first: 100 sorts before 300.
 */
package org.allelor.app.data

import org.allelor.app.contract.HitRecord

class FakeHitStoreRestoreCopyPostTimeComparator : Comparator<HitRecord> {

    override fun compare(
        o1: HitRecord,
        o2: HitRecord,
    ): Int = compareValues(o1.postTimeMs, o2.postTimeMs)
}
