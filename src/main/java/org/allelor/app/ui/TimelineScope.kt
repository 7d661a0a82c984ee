package org.allelor.app.ui

import org.allelor.app.contract.Decision
import org.allelor.app.contract.HitRecord

/**
 * Which slice of the timeline a page shows: every stored entry, only what was
 * filtered out (anything but PASS), or only what passed through (PASS).
 * [from] falls back to ALL so an unknown or absent value never hides history.
 */
enum class TimelineScope(val key: String) {
    /**
     * These keys, not the enum names, are what from matches. Renaming one changes how stored
     * values resolve.
     */
    ALL("all"),
    /** Filtered out: any decision other than [Decision.PASS]. */
    FILTERED("filtered"),
    /** Passed through: [Decision.PASS]. */
    UNFILTERED("unfiltered");

    /** Does [hit] belong to this slice? */
    fun matches(hit: HitRecord): Boolean = when (this) {
        ALL -> true
        // Any decision other than PASS counts as filtered, including values added to Decision
        // later.
        FILTERED -> hit.decision != Decision.PASS
        UNFILTERED -> hit.decision == Decision.PASS
    }

    /** The slice of [hits] in this scope, order preserved. */
    fun filter(hits: List<HitRecord>): List<HitRecord> = hits.filter { matches(it) }

    /** How many of [hits] fall in this scope. */
    fun count(hits: List<HitRecord>): Int = hits.count { matches(it) }

    companion object {
        /**
         * null or an unrecognised key, including the enum name "FILTERED", yields ALL.
         */
        fun from(value: String?): TimelineScope =
            entries.find { it.key == value } ?: ALL
    }
}
