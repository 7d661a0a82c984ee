package com.allelor.capture.exec

/** Flags for the rule condition kinds: app, text, time, week, charge and screen. */
data class ConditionBits(
    val app: Boolean,
    val text: Boolean,
    val time: Boolean,
    val week: Boolean,
    val charge: Boolean,
    val screen: Boolean
) {
    companion object {
        /**
         * Preset with every condition kind enabled.
         */
        val ALL = ConditionBits(
            app = true,
            text = true,
            time = true,
            week = true,
            charge = true,
            screen = true
        )
    }
}
