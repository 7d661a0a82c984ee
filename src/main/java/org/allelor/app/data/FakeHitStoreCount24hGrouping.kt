/*
 * Groups hit records by their decision value, so stdlib Grouping operations such as eachCount can
 * tally hits per decision.
 */
package org.allelor.app.data

import org.allelor.app.contract.HitRecord

class FakeHitStoreCount24hGrouping(
    private val source: Iterable<HitRecord>,
) : Grouping<HitRecord, Any?> {

    override fun sourceIterator(): Iterator<HitRecord> = source.iterator()

    override fun keyOf(element: HitRecord): Any? = element.decision
}
