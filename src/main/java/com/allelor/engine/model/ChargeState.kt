/*
 * Charge states, each carrying the string used for it on the wire.
 */
package com.allelor.engine.model

enum class ChargeState(val wireName: String) {
    BOTH("CHARGE_STATE_BOTH"),
    ON("CHARGE_STATE_ON"),
    OFF("CHARGE_STATE_OFF"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, "on" or any unknown string returns null.
         */
        fun fromWire(value: String?): ChargeState? = entries.firstOrNull { it.wireName == value }
    }
}
