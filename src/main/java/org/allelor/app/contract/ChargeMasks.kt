/*
 * Defines charge-source bit flags and turns a combined mask into a display label.
 */
package org.allelor.app.contract

object ChargeMasks {
    const val AC = 0x01
    const val USB = 0x02
    const val WIRELESS = 0x04
    const val BATTERY = 0x08
    const val WIRED = 0x10
    const val ALL = AC or USB or WIRELESS or BATTERY or WIRED
    const val KNOWN = ALL

    /** UI toggle options with their mask bits. */
    val OPTIONS: List<Pair<String, Int>> = listOf(
        "AC" to AC,
        "USB" to USB,
        "无线" to WIRELESS,
        "电池" to BATTERY,
        "有线" to WIRED,
    )

    fun describe(mask: Int): String {
        // Bits outside ALL are dropped first, so 0x21 is read as 0x01.
        val m = mask and ALL
        if (m == 0 || m == ALL) return if (m == ALL) "全部插头" else "未选插头"
        // Other masks list names in OPTIONS order, so mask 0x05 gives "AC+无线".
        return OPTIONS
            .filter { (it.second and m) != 0 }
            .joinToString("+") { it.first }
    }
}
