/*
 * Describes one rule as its conditions plus its actions, and derives what callers rank and match
 * rules by: a type-deduplicated action list, a weighted specificity score, the strongest action's
 * strength, and a catch-all test that is true exactly when specificity() returns 0.
 */
package com.allelor.engine.model

import com.allelor.engine.ActionCodes

data class Rule(
    val id: Int,
    val description: String,
    val disable: Boolean = false,
    val versionCode: Int = 1,
    val lastModifyTime: Long = 0,
    val priority: Int = 500,
    val action: Action? = null,
    val actions: List<Action> = emptyList(),
    val appCondition: AppCondition = AppCondition(),
    val textCondition: TextCondition = TextCondition(),
    val timeCondition: TimeCondition? = null,
    val weekCondition: WeekCondition? = null,
    val chargeCondition: ChargeCondition? = null,
    val screenCondition: ScreenCondition? = null
) {
    /**
     * Rebuilt on every read: the single action goes first, then actions in order, keeping only the
     * first action of each type, so action of type 2 plus actions of types 2 and 5 gives two
     * entries.
     */
    val effectiveActions: List<Action> get() {
        val result = ArrayList<Action>(actions.size + 1)
        val seen = HashSet<Int>()
        action?.let {
            if (seen.add(it.type)) result.add(it)
        }
        for (a in actions) {
            if (seen.add(a.type)) result.add(a)
        }
        return result
    }

    /**
     * Weighted count of the conditions that narrow this rule: app scope 4, text 3, every other one 1.
     */
    fun specificity(): Int {
        var s = 0
        // Example: an app-scoped rule with a time range whose bounds differ scores 4 + 1 = 5.
        if (appCondition.matchMode != AppMatchMode.ALL_APPS) s += 4
        if (textCondition.type != 0) s += 3
        if (timeCondition != null && !timeCondition.isAllDay) s += 1
        if (weekCondition?.days?.isNotEmpty() == true) s += 1
        if (chargeCondition != null && chargeCondition.type != ChargeState.BOTH) s += 1
        if (screenCondition != null && screenCondition.state != ScreenState.BOTH) s += 1
        return s
    }

    /**
     * Highest ActionCodes.strengthOf value among the effective actions, or 0 when the rule has
     * none.
     */
    fun actionStrength(): Int =
        effectiveActions.maxOfOrNull { ActionCodes.strengthOf(it.type) } ?: 0

    /**
     * Catch-all: true when no condition narrows the rule, so it matches every notification.
     */
    fun matchesEverything(): Boolean =
        appCondition.matchMode == AppMatchMode.ALL_APPS &&
            textCondition.type == 0 &&
            (timeCondition == null || timeCondition.isAllDay) &&
            (weekCondition?.days?.isEmpty() != false) &&
            (chargeCondition == null || chargeCondition.type == ChargeState.BOTH) &&
            (screenCondition == null || screenCondition.state == ScreenState.BOTH)
}
