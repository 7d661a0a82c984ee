package org.allelor.app.ui

/** What the timeline's capture banner shows. */
enum class CaptureBannerState { CAPTURING, WAITING, NOT_GRANTED }

/**
 * Reads the banner state from the capture_state fields that CaptureStatusBridge writes: "connected"
 * needs granted access and a bound listener; access is UNKNOWN, GRANTED or DENIED.
 */
object CaptureBanner {
    fun of(connected: Boolean, access: String): CaptureBannerState = when {
        connected -> CaptureBannerState.CAPTURING
        access == "DENIED" -> CaptureBannerState.NOT_GRANTED
        else -> CaptureBannerState.WAITING
    }
}
