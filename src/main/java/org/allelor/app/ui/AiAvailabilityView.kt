/*
 * An availability state with an optional error code and model version, defaulting to UNKNOWN, null
 * and 0.
 */
package org.allelor.app.ui

data class AiAvailabilityView(
    val state: AiAvailability = AiAvailability.UNKNOWN,
    val errorCode: String? = null,
    val modelVersion: Long = 0,
)
