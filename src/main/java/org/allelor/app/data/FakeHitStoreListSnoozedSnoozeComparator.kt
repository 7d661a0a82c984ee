/*
 * Orders hits by snoozeUntilMs, earliest first. A null snooze time counts as Long.MAX_VALUE, so
 * those hits sort last.
 */
package org.allelor.app.data

import org.allelor.app.contract.HitRecord

class FakeHitStoreListSnoozedSnoozeComparator : Comparator<HitRecord> {

    override fun compare(
        o1: HitRecord,
        o2: HitRecord,
    ): Int =
        compareValues(o1.snoozeUntilMs ?: Long.MAX_VALUE, o2.snoozeUntilMs ?: Long.MAX_VALUE)
}
