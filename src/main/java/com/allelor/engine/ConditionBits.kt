/*
 * Holds a hit flag for each of a rule's six conditions; allMatched is true only when every flag is
 * true, as in ALL.
 */
package com.allelor.engine

/**
 * 一条规则六项条件各自是否命中。
 */
data class ConditionBits(
    val app: Boolean, val text: Boolean, val time: Boolean,
    val week: Boolean, val charge: Boolean, val screen: Boolean,
) {
    val allMatched: Boolean get() = app && text && time && week && charge && screen
    companion object { val ALL = ConditionBits(true, true, true, true, true, true) }
}
