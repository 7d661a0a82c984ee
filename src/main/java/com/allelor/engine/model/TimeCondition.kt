/*
 * Time range: equal bounds mean all day, start above end crosses days.
 */
package com.allelor.engine.model

data class TimeCondition(
    val rangeStart: Int,
    val rangeEnd: Int
) {
    val isAllDay: Boolean get() = rangeStart == rangeEnd
    val crossesDay: Boolean get() = rangeStart > rangeEnd
}
