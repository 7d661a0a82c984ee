/*
 * Breaks ties left by a wrapped hit comparator using id, in ascending order.
 */
package org.allelor.app.data

import org.allelor.app.contract.HitRecord

class FakeHitStoreRestoreCopyIdComparator(
    private val comparator: Comparator<HitRecord>,
) : Comparator<HitRecord> {

    override fun compare(
        o1: HitRecord,
        o2: HitRecord,
    ): Int {
        val byPrimary = comparator.compare(o1, o2)
        return if (byPrimary != 0) {
            byPrimary
        } else {
            // The arguments are in natural order, so the smaller id comes first: id 4 sorts before
            // id 9.
            compareValues(o1.id, o2.id)
        }
    }
}
