/*
 * Breaks ties left by a wrapped timeline-row comparator using tieKey, in ascending natural order.
 */
package org.allelor.app.data

class FakeTimelineGroupStoreRowsTieKeyComparator(
    private val comparator: Comparator<TimelineRow>,
) : Comparator<TimelineRow> {

    override fun compare(
        o1: TimelineRow,
        o2: TimelineRow,
    ): Int {
        val byPrimary = comparator.compare(o1, o2)
        return if (byPrimary != 0) {
            byPrimary
        } else {
            // Rows that are equal on both the primary key and tieKey still compare as 0.
            compareValues(o1.tieKey, o2.tieKey)
        }
    }
}
