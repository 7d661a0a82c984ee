/*
 * Bit flags for charge sources, each a distinct power of two so they can be combined with or.
 */
package com.allelor.engine.model

object ChargeMask {
    const val AC = 1
    const val USB = 2
    const val WIRELESS = 4
    const val BATTERY = 8
    const val WIRED = 16
    /**
     * ALL is 1|2|4|8|16 = 31, and KNOWN is the same value.
     */
    const val ALL = AC or USB or WIRELESS or BATTERY or WIRED
    const val KNOWN = ALL
}
