package com.allelor.capture.bridge

/**
 * Device state used for `charge`/`screen` rules. Defaults (screen on, not charging, no plug)
 * apply where a value is unavailable.
 */
data class DeviceState(
    val screenOn: Boolean = true,
    val charging: Boolean = false,
    val pluggedTypeMask: Int = 0,
) {
    /**
     * DEFAULT holds the same values as DeviceState(), written out so callers with no device state
     * share one instance.
     */
    companion object {
        val DEFAULT = DeviceState(screenOn = true, charging = false, pluggedTypeMask = 0)
    }
}
