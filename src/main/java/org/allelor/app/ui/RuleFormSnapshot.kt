package org.allelor.app.ui

import org.allelor.app.contract.ChargeMasks
import org.allelor.app.contract.TextModes

/**
 * Immutable copy of the rule editor's form state. A "saved" snapshot and a
 * "current" snapshot can be compared; if they differ, unsaved changes exist.
 *
 * Equality / differsFrom is strict: every editable field participates.
 */
data class RuleFormSnapshot(
    val name: String = "",
    val priority: Int = 500,

    val packages: List<String> = emptyList(),
    val appPicked: Boolean = false,
    val appExclude: Boolean = false,
    val appInput: String = "",

    val textMode: Int = TextModes.DEFAULT,
    val keywords: String = "",
    val andKeywords: String = "",
    val notKeywords: String = "",
    val regex: String = "",
    val advanced: String = "",
    val advanceMode: Int = 0,
    val ignoreCase: Boolean = false,
    val fieldTitle: Boolean = false,
    val fieldText: Boolean = false,
    val fieldBigText: Boolean = false,
    val fieldSubText: Boolean = false,

    val timeAllDay: Boolean = true,
    val timeStart: String = "",
    val timeEnd: String = "",
    val weekDays: List<Int> = emptyList(),
    /** Screen-state condition (SCREEN_STATE_*). */
    val screenState: String = "SCREEN_STATE_BOTH",
    /** Charging-state condition (CHARGE_STATE_*). */
    val chargeType: String = "CHARGE_STATE_BOTH",
    /** Charging-type bitmask. */
    val chargeMask: Int = ChargeMasks.ALL,

    val action: String = "BLOCK",
    val groupWindow: String = "",
    val deferMinutes: String = "",
    val deferUntilEnd: Boolean = false,
    val muteSummary: Boolean = false
) {
    /** True when this snapshot is not equal to [saved]. */
    fun differsFrom(saved: RuleFormSnapshot?): Boolean = saved != this

    /**
     * A null saved snapshot never counts as dirty here, while differsFrom(null) is always true
     * because this is never null. Both rely on the data-class equals, so list fields compare
     * element by element in order: the same packages or weekDays in a different order count as a
     * change, and so does whitespace in any text field.
     */
    companion object {
        /**
         * Returns true iff [saved] (may be null for a new-rule screen with no
         * saved snapshot yet) and [current] differ in any field.
         */
        fun isDirty(saved: RuleFormSnapshot?, current: RuleFormSnapshot): Boolean =
            saved != null && saved != current
    }
}
