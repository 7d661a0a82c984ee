/*
 * Names the charge-state strings, maps each to a label, and normalizes unknown input.
 */
package org.allelor.app.contract

object ChargeStates {
    const val ON = "CHARGE_STATE_ON"
    const val OFF = "CHARGE_STATE_OFF"
    const val BOTH = "CHARGE_STATE_BOTH"
    val ALL = listOf(BOTH, ON, OFF)

    fun label(type: String): String = when (type) {
        ON -> "充电中"
        OFF -> "未充电"
        else -> "任意"
    }

    /**
     * Null or unlisted values become BOTH, so the !! runs only for listed values.
     */
    fun normalize(type: String?): String = if (type in ALL) type!! else BOTH
}
