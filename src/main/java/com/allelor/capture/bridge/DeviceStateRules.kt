/*
 * Folds nullable platform readings into a DeviceState, where a null reading counts as interactive,
 * unlocked or not charging.
 */
package com.allelor.capture.bridge

object DeviceStateRules {
    fun combine(
        isInteractive: Boolean?,
        keyguardLocked: Boolean?,
        isCharging: Boolean?,
        pluggedTypeMask: Int?,
    ): DeviceState {
        val interactive = isInteractive ?: true
        val unlocked = keyguardLocked?.not() ?: true
        // A non-null mask alone decides charging: 0x20 masks to 0, so the state is not charging
        // even if isCharging is true.
        val plugged = pluggedTypeMask?.and(PLUG_MASK)
        return DeviceState(
            screenOn = interactive && unlocked,
            charging = plugged?.let { it != 0 } ?: (isCharging ?: false),
            pluggedTypeMask = plugged ?: 0,
        )
    }

    // Bits of the plugged-type mask that are kept.
    private const val PLUG_MASK: Int = 0x1f
}
