/*
 * Counts block, later, mute and deliver actions; plus sums two tallies field by field, and total
 * adds all four.
 */
package org.allelor.app.data

data class TimelineGroupActions(val block: Int, val later: Int, val mute: Int, val deliver: Int) {
    val total: Int get() = block + later + mute + deliver
    /**
     * Example: (1,0,2,0) plus (0,1,1,0) gives (1,1,3,0), whose total is 5.
     */
    operator fun plus(other: TimelineGroupActions) =
        TimelineGroupActions(block + other.block, later + other.later, mute + other.mute, deliver + other.deliver)
}
