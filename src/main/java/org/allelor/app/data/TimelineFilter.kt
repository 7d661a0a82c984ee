package org.allelor.app.data

/** Filter for timeline rows and group children. [excludeOngoing] hides rows of still-ongoing
 *  notifications when true. */
data class TimelineFilter(
    val packageName: String? = null,
    val userId: Int? = null,
    val qaDecision: String? = null,
    val ruleId: Int? = null,
    val restoreState: String? = null,
    val excludeOngoing: Boolean = false,
)
