package org.allelor.app.export

import com.allelor.engine.samples.SampleScope
import com.allelor.engine.samples.SampleSelector

/** A user's export choices, including the consent timestamp. */
data class SampleExportChoice(
    val scope: SampleScope = SampleScope.ALL,
    val days: Int? = null,
    val includeText: Boolean = true,
    val includeLabels: Boolean = false,
    val contributorId: String? = null,
    /** The timestamp of the user's consent. */
    val consentAtMs: Long,
) {
    /**
     * Copies every choice unchanged, including the consent time, which has no default and must
     * always be given.
     */
    fun toSelector() = SampleSelector(
        scope = scope, days = days, includeText = includeText, includeLabels = includeLabels,
        contributorId = contributorId, consentAtMs = consentAtMs,
    )
}
