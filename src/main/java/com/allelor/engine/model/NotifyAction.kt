/*
 * An action code from NotifyActionTypes plus flags for screen on and screen off; the defaults are
 * NOTHING (-1) and true for both flags.
 */
package com.allelor.engine.model

data class NotifyAction(
    val action: Int = NotifyActionTypes.NOTHING,
    val notifyScreenOn: Boolean = true,
    val notifyScreenOff: Boolean = true,
)
