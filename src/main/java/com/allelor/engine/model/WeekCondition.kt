/*
 * Holds a list of Int day values, empty by default.
 */
package com.allelor.engine.model

data class WeekCondition(val days: List<Int> = emptyList())
