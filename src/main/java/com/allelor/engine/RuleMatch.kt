package com.allelor.engine

import com.allelor.engine.model.Action
import com.allelor.engine.model.Rule

/** A rule matched by the event, with its actions and condition bits. */
data class RuleMatch(val rule: Rule, val actions: List<Action>, val conditions: ConditionBits) {
    /**
     * Recomputed from rule on each read; excluded from equals, hashCode and toString.
     */
    val rank: RuleRank get() = RuleRank.of(rule)
}
