/*
 * Orders timeline rows by sortTimeMs descending, so later rows come first.
 */
package org.allelor.app.data

class FakeTimelineGroupStoreRowsSortTimeComparator : Comparator<TimelineRow> {

    override fun compare(
        o1: TimelineRow,
        o2: TimelineRow,
    ): Int =
        compareValues(o2.sortTimeMs, o1.sortTimeMs)
}
