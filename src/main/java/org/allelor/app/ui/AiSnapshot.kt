package org.allelor.app.ui

import com.allelor.engine.ai.AiThresholdTier

/**
 * A single, consistent snapshot of everything the AI detail row renders, built from the
 * [com.allelor.capture.ai.AiController]'s settings and availability. Pure data.
 */
data class AiSnapshot(
    val state: AiState,
    val error: AiError?,
    val enabled: Boolean,
    val threshold: Int,
    val modelVersion: Long,
    val excludeChat: Boolean,
    val excludeMedia: Boolean,
    val availability: AiAvailability = AiAvailability.UNKNOWN,
    /** The AI threshold strength tier (LENIENT/STANDARD/STRICT); [threshold] is the
     *  threshold value itself. */
    val tier: AiThresholdTier = AiStrengthUi.DEFAULT_TIER,
)
