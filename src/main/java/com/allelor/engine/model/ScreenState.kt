/*
 * Screen states with their wire names; fromWire returns null for unknown or null input.
 */
package com.allelor.engine.model

enum class ScreenState(val wireName: String) {
    BOTH("SCREEN_STATE_BOTH"),
    ON("SCREEN_STATE_ON"),
    OFF("SCREEN_STATE_OFF");

    companion object {
        fun fromWire(value: String?): ScreenState? = entries.find { it.wireName == value }
    }
}
