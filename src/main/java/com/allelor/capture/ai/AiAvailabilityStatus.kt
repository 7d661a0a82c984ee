/*
 * Pairs an availability state with its reason, error code and model version; only AVAILABLE counts
 * as available.
 */
package com.allelor.capture.ai

data class AiAvailabilityStatus(
    val state: AiAvailability = AiAvailability.UNKNOWN,
    val reason: String? = null,
    val errorCode: String? = null,
    val modelVersion: Long = 0,
) {
    val available: Boolean get() = state == AiAvailability.AVAILABLE
}
