/*
 * Integer notification action codes, plus a parser from wire names to those codes.
 */
package com.allelor.engine.model

object NotifyActionTypes {
    const val NOTHING = -1
    const val CALL = 0
    const val OPEN = 1

    /**
     * Trims and upper-cases the input before matching, so " open " gives 1; each name matches with
     * or without the ACTION_ prefix.
     */
    fun fromWireName(value: String): Int? {
        val trimmed = value.trim()
        val normalized = trimmed.uppercase()
        // Unmatched input is parsed from the trimmed text as an integer, so "5" gives 5 and "x"
        // gives null.
        return when (normalized) {
            "ACTION_NOTHING", "NOTHING" -> NOTHING
            "ACTION_CALL", "CALL" -> CALL
            "ACTION_OPEN", "OPEN" -> OPEN
            else -> trimmed.toIntOrNull()
        }
    }
}
