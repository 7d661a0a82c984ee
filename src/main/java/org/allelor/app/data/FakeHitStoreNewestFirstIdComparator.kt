/*
 * Falls back to id when the wrapped hit comparator reports a tie.
 */
package org.allelor.app.data

import org.allelor.app.contract.HitRecord

class FakeHitStoreNewestFirstIdComparator(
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
            // The arguments are swapped, so the larger id comes first: id 9 sorts before id 4.
            compareValues(o2.id, o1.id)
        }
    }
}
